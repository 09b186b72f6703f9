/*
 * Models the connection lifecycle as a sealed hierarchy so a `when` over it can be exhaustive;
 * dataless phases are singletons, and the rest carry session, node, retry or failure details.
 */
package com.cyvara.vpn.core.session

sealed class ConnectionPhase {
    data object Disconnected : ConnectionPhase()
    data object CheckingQuota : ConnectionPhase()
    data object CreatingSession : ConnectionPhase()
    data object StartingTunnel : ConnectionPhase()
    data class Connected(val sessionId: String, val nodeId: String) : ConnectionPhase()
    data class Reconnecting(
        val attempt: Int,
        val reason: RecoveryReason,
        val nodeId: String,
        val nextRetryAtMs: Long,
    ) : ConnectionPhase()
    data object Stopping : ConnectionPhase()
    data class Failed(val reason: String) : ConnectionPhase()
    /**
     * The session and node ids stay known here, but nodeListSelection maps this phase to Locked.
     */
    data class Limited(
        val sessionId: String,
        val nodeId: String,
        val missingFields: List<String>,
    ) : ConnectionPhase()
    data class Switching(val fromNodeId: String, val toNodeId: String, val fallback: Boolean) : ConnectionPhase()
}
