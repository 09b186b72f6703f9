package com.cyvara.vpn.core.transport

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ExclusiveNativeCalls {
    private val mutex = Mutex()

    suspend fun <T> run(block: suspend () -> T): T =
        mutex.withLock {
            // Once the lock is held, cancelling the caller no longer interrupts block.
            withContext(NonCancellable) { block() }
        }
}
