/*
 * Pairs one MemoryAction with a misses count; data-class equality compares both fields.
 */
package com.cyvara.vpn.core.transport

data class MemoryDecision(val action: MemoryAction, val misses: Int)
