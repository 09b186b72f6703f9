package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.transport.ExclusiveNativeCalls
import com.cyvara.vpn.core.tunnel.TunnelParams
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SessionRepository(
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val delayMs: suspend (Long) -> Unit,
    private val tunnelTurn: ExclusiveNativeCalls,
) {
    // Runs block on IO and waits for it at most budgetMs (by the injected clock),
    // polling for a connect abort in between. Throws TransportStageTimeout on expiry.
    internal suspend fun <T> withinBudget(budgetMs: Long, block: suspend () -> T): T {
        // A zero or negative budget fails before any work is launched.
        if (budgetMs <= 0L) {
            throw TransportStageTimeout()
        }
        val deferred = CompletableDeferred<Result<T>>()
        val job = scope.launch(Dispatchers.IO) {
            // Failures are kept as a Result, so getOrThrow rethrows them in the caller.
            deferred.complete(runCatching { block() })
        }
        // Brief spin so a block that finishes almost at once skips the polling loop.
        val spinUntil = System.nanoTime() + 20_000_000L
        while (!deferred.isCompleted && System.nanoTime() < spinUntil) {
            Thread.yield()
        }
        if (deferred.isCompleted) {
            job.cancel()
            return deferred.await().getOrThrow()
        }
        // The deadline is set only after the spin, so up to 20 ms of spinning is not charged to
        // the budget.
        val deadline = clock() + budgetMs
        while (!deferred.isCompleted) {
            checkConnectAbort()
            val now = clock()
            if (now >= deadline) {
                job.cancel()
                throw TransportStageTimeout()
            }
            val before = clock()
            // The sleep is capped at 250 ms so the abort check runs at least that often, and is
            // never below 1 ms. With 600 ms left, the sleeps are 250, 250 and 100.
            delayMs(min(250L, (deadline - now).coerceAtLeast(1L)))
            if (clock() == before) {
                // The clock did not move across the delay: give up instead of polling forever.
                job.cancel()
                throw TransportStageTimeout()
            }
        }
        job.cancel()
        return deferred.await().getOrThrow()
    }

    // Best-effort stop: bounded to two seconds, any failure is swallowed.
    internal suspend fun stopBounded(block: suspend () -> Unit) {
        runCatching { withinBudget(2000L, block) }
    }

    internal suspend fun startTunnel(params: TunnelParams) {
        tunnelTurn.run { runStartTunnel(params) }
    }

    private suspend fun switchTunnel(params: TunnelParams) {
        tunnelTurn.run { runSwitchTunnel(params) }
    }
}
