/*
 * Turns a node into a host and port for a TCP reachability check. from resolves the endpoint
 * against an empty ConnectResponse, skips placeholder nodes, parses the result, then replaces the
 * port with 443.
 */
package com.cyvara.vpn.core.model

import com.cyvara.vpn.core.session.resolveEndpoint
import com.cyvara.vpn.core.tunnel.TunnelParams

/** Extracts a TCP probe target from a node's resolved endpoint. */
data class NodeProbeTarget(val host: String, val port: Int) {
    companion object {
        /** TCP port probed in place of the endpoint's own port. */
        private const val TCP_PROBE_PORT = 443

        fun from(node: Node): NodeProbeTarget? {
            val endpoint = resolveEndpoint(ConnectResponse(), node) ?: return null
            if (node.isPlaceholder) {
                return null
            }
            // The parsed port is only checked, so a malformed endpoint still yields null.
            return parse(endpoint)?.copy(port = TCP_PROBE_PORT)
        }

        fun parse(endpoint: String): NodeProbeTarget? {
            val trimmed = endpoint.trim()
            if (trimmed.isEmpty()) {
                return null
            }
            if (trimmed.startsWith("[")) {
                val end = trimmed.indexOf(']')
                // -1 means no closing bracket, and 1 means an empty "[]" host.
                if (end <= 1) {
                    return null
                }
                val host = trimmed.substring(1, end)
                // A missing port falls back to the tunnel default: "[::1]" gives DEFAULT_PORT,
                // while "[::1]:51820" gives 51820.
                val port = trimmed.substring(end + 1).removePrefix(":").toIntOrNull() ?: TunnelParams.DEFAULT_PORT
                return if (host.isNotBlank() && port in 1..65535) NodeProbeTarget(host, port) else null
            }
            val colon = trimmed.lastIndexOf(':')
            // Rejects input with no colon or an empty host, such as ":51820". Unlike the bracketed
            // form, this form needs an explicit port.
            if (colon <= 0) {
                return null
            }
            val host = trimmed.substring(0, colon)
            val port = trimmed.substring(colon + 1).toIntOrNull() ?: return null
            return if (host.isNotBlank() && port in 1..65535) NodeProbeTarget(host, port) else null
        }
    }
}
