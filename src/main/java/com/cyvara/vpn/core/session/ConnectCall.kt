/*
 * Wraps one connect request as a suspend function object, so a caller can invoke it later without
 * holding the node or keys itself.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.tunnel.ClientKeyPair

internal class ConnectCall(
    private val repository: SessionRepository,
    private val node: Node,
    private val keys: ClientKeyPair
) : suspend () -> ConnectResponse {
    override suspend fun invoke(): ConnectResponse {
        // The repository builds the request from the node's stable id and only the public half of
        // the client key pair.
        return repository.api.connect(repository.sessionConnectRequest(node.stableId, keys.publicKey))
    }
}
