package com.cyvara.vpn.core.model

/**
 * Orders nodes online first, then by known TCP RTT; nodes without a sample come before nodes
 * whose sample is null, and ties are broken by stable id.
 */
fun orderByTcpLatency(nodes: List<Node>, rttMs: Map<String, Long?>): List<Node> =
    nodes.sortedWith(
        compareBy<Node> { !it.isOnline }
            .thenBy { node ->
                when {
                    // Lookup gives null for both missing keys and null values, so containsKey
                    // tells them apart.
                    rttMs[node.stableId] != null -> 0
                    !rttMs.containsKey(node.stableId) -> 1
                    else -> 2
                }
            }
            .thenBy { rttMs[it.stableId] ?: Long.MAX_VALUE }
            .thenBy { it.stableId },
    )
