package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.model.jsonElementToInt
import com.cyvara.vpn.core.model.parseFlexibleStringList
import com.cyvara.vpn.core.tunnel.TunnelParams
import com.cyvara.vpn.core.tunnel.normalizeEndpoint

private const val CONNECT_WATCH_INTERVAL_MS: Long = 10_000
const val ENTITLEMENTS_UNAVAILABLE = "权益明细暂时无法加载，下拉可重试"
private const val UPDATE_REQUIRED = "当前版本已停止支持，请先更新"
internal val FORWARDER_REASONS: Set<String> =
    setOf(
        "transport rejected",
        "hysteria config rejected",
        "hysteria bind failed",
        "hysteria handshake failed",
        "hysteria auth failed",
        "hysteria pin rejected",
        "hysteria udp unavailable",
        "hysteria cancelled",
        "reality forwarder rejected",
    )

internal val TRANSPORT_FAILURE_MESSAGES: Set<String> =
    setOf(
        "传输握手超时",
        "传输阶段超时",
        "传输配置被拒绝",
        "传输监听地址无效",
        "服务端会话已结束",
        "心跳失败，连接已中止",
        "未能通过任何传输完成 WireGuard 握手",
        "节点缺少主机名，无法建立混淆传输",
        "未观察到 WireGuard 握手，尚未建立保护",
        "传输失败",
    )

const val SWITCHING_LABEL = "切换中…"
const val SWITCHING_FALLBACK_DETAIL = "切换失败，正在回到原节点…"

private const val STOP_BUDGET_MS: Long = 2_000

fun ConnectResponse.toTunnelParams(
    nodeId: String,
    sessionId: String,
    node: Node? = null,
    clientPrivateKey: String? = null,
    clientPublicKey: String? = null,
): TunnelParams {
    val nested = wireguard
    // A top-level peer wins over the one nested under wireguard.
    val peer = peer ?: nested?.peer
    // Inside this extension the parameter `nodeId` hides the response's own field, so the helper
    // reads the response value; a non-null response id overrides the argument.
    val resolvedNodeId = this.nodeIdField() ?: nodeId

    // Each tunnel field is resolved from the first non-blank candidate, top-level fields first.
    val params =
        TunnelParams(
            sessionId = sessionId,
            nodeId = resolvedNodeId,
            clientPrivateKey = clientPrivateKey,
            clientPublicKey = clientPublicKey,
            interfaceAddress =
                firstNonBlank(
                    interfaceAddress,
                    assignedAddress,
                    clientAddress,
                    clientIp,
                    allocatedIp,
                    allocatedAddress,
                    vpnIp,
                    nested?.interfaceAddress,
                    nested?.address,
                    nested?.clientAddress,
                    nested?.allocatedIp,
                    peer?.address,
                ),
            // Server public key; the signed node's advertised key is the last fallback.
            serverPublicKey =
                firstNonBlank(
                    serverPubkey,
                    serverPublicKey,
                    peerPublicKey,
                    wgPublicKey,
                    nodePublicKey,
                    nested?.serverPubkey,
                    nested?.serverPublicKey,
                    nested?.peerPublicKey,
                    nested?.wgPublicKey,
                    peer?.serverPubkey,
                    peer?.serverPublicKey,
                    peer?.peerPublicKey,
                    peer?.publicKey,
                    node?.advertisedPublicKey,
                ),
            endpoint = resolveEndpoint(this, node),
            allowedIps = allowedIps ?: nested?.allowedIps ?: peer?.allowedIps
                ?: parseFlexibleStringList(node?.allowedIpsRaw) ?: emptyList(),
            dns = dns ?: nested?.dns ?: emptyList(),
            mtu = mtu ?: nested?.mtu,
            persistentKeepalive = persistentKeepalive ?: nested?.persistentKeepalive ?: peer?.persistentKeepalive,
            clientAddress =
                firstNonBlank(
                    assignedAddress,
                    clientAddress,
                    clientIp,
                    allocatedIp,
                    allocatedAddress,
                    vpnIp,
                ),
        )

    // When a signed Node entry exists, the resolved key/endpoint must match its signed
    // fields; otherwise refuse to build TunnelParams on the mismatch.
    if (node != null) {
        val signedKey = node.advertisedPublicKey
        // A default-constructed response makes the lookup use the node's endpoint and host/port
        // fields, giving the signed endpoint.
        val signedEndpoint = resolveEndpoint(ConnectResponse(), node)
        // A blank signed key skips the check. A mismatch throws IllegalArgumentException, so no
        // TunnelParams are returned.
        require(signedKey.isNullOrBlank() || params.serverPublicKey == signedKey) {
            "connect 公钥与已签名节点不一致"
        }
        // Both sides went through normalizeEndpoint, so formatting differences in equivalent
        // values do not trip this check.
        require(signedEndpoint.isNullOrBlank() || params.endpoint == signedEndpoint) {
            "connect endpoint 与已签名节点不一致"
        }
    }

    return params
}

fun resolveEndpoint(
    response: ConnectResponse,
    node: Node?,
): String? {
    val nested = response.wireguard
    val peer = response.peer ?: nested?.peer
    val endpoint =
        firstNonBlank(
            response.endpoint,
            response.wgEndpoint,
            response.agentEndpoint,
            response.peerEndpoint,
            nested?.endpoint,
            nested?.wgEndpoint,
            nested?.agentEndpoint,
            nested?.peerEndpoint,
            peer?.endpoint,
            node?.endpoint,
            node?.wgEndpoint,
        )
    // A full endpoint string from any source beats assembling one from host and port, even when a
    // host is also present.
    if (!endpoint.isNullOrBlank()) return normalizeEndpoint(endpoint)

    val host =
        firstNonBlank(
            response.endpointHost,
            response.host,
            response.hostname,
            nested?.host,
            nested?.hostname,
            peer?.host,
            peer?.hostname,
            node?.host,
            node?.hostname,
        )
    // Host plus port is used only when no endpoint string was found anywhere.
    if (!host.isNullOrBlank()) {
        // The first port that jsonElementToInt can read wins, else the WireGuard default. For
        // example, host "h" with no port gives "h:51820".
        val port =
            jsonElementToInt(response.endpointPort)
                ?: jsonElementToInt(response.port)
                ?: jsonElementToInt(response.listenPort)
                ?: jsonElementToInt(nested?.port)
                ?: jsonElementToInt(nested?.listenPort)
                ?: jsonElementToInt(peer?.port)
                ?: jsonElementToInt(peer?.listenPort)
                ?: jsonElementToInt(node?.port)
                ?: jsonElementToInt(node?.listenPort)
                ?: 51_820
        return normalizeEndpoint("$host:$port")
    }
    // Null when there is neither an endpoint nor a host. The caller stores it as a null endpoint.
    return null
}

/**
 * Null, empty and whitespace-only values are skipped. Returns null when every value is blank or
 * none are given.
 */
fun firstNonBlank(vararg values: String?): String? =
    values.firstOrNull { !it.isNullOrBlank() }

private fun ConnectResponse.nodeIdField(): String? = nodeId

/** Resolve a persisted selection against the currently loaded nodes. An id that
 *  matches no loaded node reconciles to null. */
fun reconcileSelectedNodeId(persistedId: String?, nodes: List<Node>): String? {
    // Surrounding whitespace is trimmed before matching, and a blank id counts as no selection.
    val id = persistedId?.trim()?.ifEmpty { null } ?: return null
    // The match is exact and case-sensitive against stableId.
    return if (nodes.any { it.stableId == id }) id else null
}
