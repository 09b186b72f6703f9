/*
 * Lists the three actions a MemoryDecision can carry as its action.
 */
package com.cyvara.vpn.core.transport

enum class MemoryAction { REMEMBER, KEEP, FORGET }
