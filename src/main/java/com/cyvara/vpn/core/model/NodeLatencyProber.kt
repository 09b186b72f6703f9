/*
 * Every online node gets exactly one callback, and the call returns only after all probes finish;
 * offline nodes get none. Nodes without a target are reported at once without a permit, so only
 * real measurements count toward the cap. onResult runs in the caller's context, in completion
 * order rather than list order.
 */
package com.cyvara.vpn.core.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Parallel latency probing of online nodes. Probes run on [Dispatchers.IO] with a shared
 * [kotlinx.coroutines.sync.Semaphore] cap; nodes without a probe target report a null RTT.
 */
object NodeLatencyProber {
    const val DEFAULT_PARALLELISM = 4
    const val DEFAULT_TIMEOUT_MS = 2_500

    suspend fun probe(
        nodes: List<Node>,
        probe: TcpConnectProbe,
        parallelism: Int = DEFAULT_PARALLELISM,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        onResult: (stableId: String, rttMs: Long?) -> Unit,
    ) {
        // Semaphore rejects fewer than one permit, so zero or negative input falls back to probing
        // one node at a time.
        val limit = parallelism.coerceAtLeast(1)
        // A failure in any probe cancels the rest and is rethrown from probe.
        coroutineScope {
            val semaphore = Semaphore(limit)
            nodes
                .filter { it.isOnline }
                .map { node ->
                    async {
                        val target = NodeProbeTarget.from(node)
                        if (target == null) {
                            onResult(node.stableId, null)
                            return@async
                        }
                        val rtt =
                            semaphore.withPermit {
                                withContext(Dispatchers.IO) {
                                    probe.measure(target.host, target.port, timeoutMs)
                                }
                            }
                        onResult(node.stableId, rtt)
                    }
                }.awaitAll()
        }
    }
}
