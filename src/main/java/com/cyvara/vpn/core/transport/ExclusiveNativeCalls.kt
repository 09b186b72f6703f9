/*
 * Serializes suspending blocks behind one mutex so that only one runs at a time, and reduces an
 * error to its first line for display.
 */
package com.cyvara.vpn.core.transport

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ExclusiveNativeCalls {
    private val mutex = Mutex()

    suspend fun <T> run(block: suspend () -> T): T =
        mutex.withLock {
            // NonCancellable lets a started block finish even if the caller is cancelled.
            withContext(NonCancellable) { block() }
        }
}

fun safeForwarderMessage(error: Throwable): String {
    val first = error.message?.lineSequence()?.firstOrNull()?.trim().orEmpty()
    val lower = first.lowercase()
    // For example, "bad key=x" contains '=', so the generic message is returned instead.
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
