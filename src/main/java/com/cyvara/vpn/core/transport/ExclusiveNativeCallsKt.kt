@file:JvmName("ExclusiveNativeCallsKt")

package com.cyvara.vpn.core.transport

fun safeForwarderMessage(error: Throwable): String {
    val first = error.message?.lineSequence()?.firstOrNull()?.trim().orEmpty()
    val lower = first.lowercase()
    // Only a short first line is kept, below 97 chars, with no quotes, braces, '=' or "bearer ".
    // Anything else becomes a generic message.
    if (
        first.isBlank() ||
            first.length >= 97 ||
            first.contains('"') ||
            first.contains('{') ||
            first.contains('=') ||
            lower.contains("bearer ")
    ) {
        return "传输配置被拒绝"
    }
    return first
}
