/*
 * Holds a node list response with its fetch time and flags for cache origin and verification.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.NodesResponse
import com.cyvara.vpn.core.transport.NodeTransport

data class CachedNodes(
    val response: NodesResponse,
    val fetchedAtEpochMs: Long,
    val fromCache: Boolean,
    val verified: Boolean,
    val canonicalPayload: String? = null,
    val transportsByNode: Map<String, List<NodeTransport>> = emptyMap(),
) {
    /**
     * STALE_AFTER_MS is 86,400,000, so a fetch at time 0 becomes stale at 86,400,001 ms.
     */
    fun isStale(): Boolean = System.currentTimeMillis() - fetchedAtEpochMs > STALE_AFTER_MS

    companion object {
        const val STALE_AFTER_MS: Long = 24L * 60 * 60 * 1000
    }
}
