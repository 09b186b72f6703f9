package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class SessionRepository(
    private val cloud: CloudApi,
    private val servers: MainServerClient,
    private val tunnel: TunnelEngine,
    private val credentialStore: SecureCredentialStore,
    private val intentStore: SessionIntentStore,
    private val displayInfo: VpnDeviceDisplayInfo,
    private val stageLog: (String) -> Unit,
) {
    private var activeSessionId: String? = null
    private var lastConnectParams: TunnelParams? = null

    private suspend fun runHandover(node: Node): HandoverResult =
        try {
            HandoverSuccess(performHandover(node))
        } catch (error: HandoverException) {
            // HandoverException is always built with a cause, so this reports the original
            // failure.
            HandoverRejected(error.sessionId, error.cause ?: error)
        }

    private suspend fun performHandover(node: Node): String {
        // Stops before a key pair is created if the caller was already cancelled.
        currentCoroutineContext().ensureActive()
        val keyPair = tunnel.createClientKeyPair()
        // Stays null until the server returns a session id, so a rejection raised before that
        // point carries no id.
        var targetSessionId: String? = null
        stageLog("连接 ${node.stableId}")
        try {
            val connect = wrap {
                val request = ConnectRequest(
                    stableNodeId = node.stableId,
                    publicKey = keyPair.publicKey,
                    instanceId = credentialStore.instanceId,
                    deviceToken = credentialStore.deviceToken,
                    clientVersion = VpnDeviceDisplayInfo.CLIENT_VERSION,
                    deviceInfo = displayInfo.deviceInfo(),
                )
                servers.connect(node, request)
            }
            // Runs before the session id is required from the response.
            rememberDeviceCredential(connect)
            val sessionId = connect.requireSessionId()
            targetSessionId = sessionId
            activeSessionId = sessionId
            // The intent and active id are stored before the data plane switches, so they remain
            // set if the switch fails.
            intentStore.save(
                SessionIntent(
                    stableNodeId = node.stableId,
                    tunnelActive = true,
                    sessionId = sessionId,
                ),
            )
            lastConnectParams = connect.toTunnelParams(
                stableNodeId = node.stableId,
                sessionId = sessionId,
                node = node,
                privateKey = keyPair.privateKey,
                clientPublicKey = keyPair.publicKey,
            )
            val connectedParams = switchDataPlane(
                node = node,
                response1 = connect,
                publicKey = keyPair.publicKey,
                params = lastConnectParams!!,
            )
            lastConnectParams = connectedParams
            // A WireGuard data plane only counts as protected once a handshake has been seen.
            if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD && !tunnel.handshakeConfirmed) {
                // error() throws here, and the catch below wraps that with the session id, so a
                // missing handshake becomes a rejection for this session.
                error("未观察到 WireGuard 握手，尚未建立保护")
            }
            return sessionId
        } catch (error: Throwable) {
            // Cancellation is rethrown unwrapped so the coroutine stops instead of being reported
            // as a rejected handover.
            if (error is CancellationException) throw error
            throw HandoverException(targetSessionId, error)
        }
    }

    private class HandoverException(val sessionId: String?, cause: Throwable) : Exception(cause.message, cause)

    private sealed class HandoverResult

    private class HandoverSuccess(val sessionId: String) : HandoverResult()

    private class HandoverRejected(val sessionId: String?, val error: Throwable) : HandoverResult()
}
