package com.cyvara.vpn.core.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Polls the connecting session every 10 seconds and exits as soon as any
// of these hold:
//   1. the scope is no longer active;
//   2. `connectAbort` carries a reason;
//   3. the clock did not advance across the delay;
//   4. `probeConnectingSession` reports true.
// A false probe result keeps the loop going.
internal class SessionWatchWhileConnecting(
    private val repository: SessionRepository,
    private val sessionId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Abort is checked only here, so an abort set during the delay still lets one probe run.
        while (scope.isActive && repository.connectAbort.get() == null) {
            // Sampled before the delay so that the check after it can see whether the clock
            // advanced.
            val now = repository.clock()
            repository.delayMs(CONNECT_WATCH_INTERVAL_MS)
            if (repository.clock() == now) return
            if (repository.probeConnectingSession(sessionId)) return
        }
    }
}
