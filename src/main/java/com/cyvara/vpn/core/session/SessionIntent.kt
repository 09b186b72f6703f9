/*
 * Persisted wish to keep a session to a node; construction rejects a blank nodeId.
 */
package com.cyvara.vpn.core.session

data class SessionIntent(
    val nodeId: String,
    val wanted: Boolean,
    val lastSessionId: String? = null,
) {
    init {
        require(nodeId.isNotBlank()) { "session intent requires node id" }
    }
}
