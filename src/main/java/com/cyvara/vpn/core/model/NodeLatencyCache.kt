package com.cyvara.vpn.core.model

/**
 * In-memory node RTT samples keyed by node id. It stores no timestamps, IPs or node addresses.
 */
class NodeLatencyCache {
    /**
     * A null value marks a node with a null sample, which is distinct from an absent key.
     */
    private val samples = mutableMapOf<String, Long?>()

    /**
     * Returns a copy, so later puts do not alter it.
     */
    fun snapshot(): Map<String, Long?> = samples.toMap()

    fun put(nodeId: String, rttMs: Long?) {
        samples[nodeId] = rttMs
    }
}
