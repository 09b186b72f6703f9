package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One VPN node.
 *
 * Identifiers and ports are kept as raw [JsonElement]s so that either numbers or strings decode.
 *
 * @property allowedIpsRaw the raw `allowed_ips` value as sent by the server.
 */
@Serializable
public data class Node(
    val id: JsonElement? = null,
    @SerialName("node_id") val nodeId: JsonElement? = null,
    val name: String? = null,
    val region: String? = null,
    val country: String? = null,
    val city: String? = null,
    val hostname: String? = null,
    val host: String? = null,
    val endpoint: String? = null,
    @SerialName("wg_endpoint") val wgEndpoint: String? = null,
    val port: JsonElement? = null,
    @SerialName("listen_port") val listenPort: JsonElement? = null,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("wg_public_key") val wgPublicKey: String? = null,
    @SerialName("server_pubkey") val serverPubkey: String? = null,
    @SerialName("server_public_key") val serverPublicKey: String? = null,
    @SerialName("allowed_ips") val allowedIpsRaw: JsonElement? = null,
    val load: Double? = null,
    val status: String? = null,
    val online: Boolean? = null,
) {
    /** The stable identity of the node. Throws only if the node carries no id at all. */
    public val stableId: String
        get() = jsonElementToString(id)
            ?: jsonElementToString(nodeId)
            ?: throw IllegalStateException("node missing id")

    /**
     * Human label: the API name, else the city, region or country, else the hostname, the host
     * or the stable id.
     */
    public val displayName: String
        get() = name?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(city, region, country).firstOrNull { it.isNotBlank() }
            ?: hostname ?: host ?: stableId

    /**
     * "City · Region · Country", skipping whatever is missing. Empty for nodes with no
     * location at all.
     */
    public val locationLine: String
        get() = listOfNotNull(city, region, country)
            .filter { it.isNotBlank() }
            .joinToString(" · ")

    /**
     * True when any of the node's addresses uses the `.invalid` TLD, i.e. the node cannot be
     * dialled.
     */
    public val isPlaceholder: Boolean
        get() = listOfNotNull(host, hostname, endpoint, wgEndpoint).any { raw ->
            val h = raw.trim().lowercase().substringBefore(':').trimEnd('.')
            // Both the bare TLD and any name ending in ".invalid" count, so "Edge.INVALID.:51820"
            // reduces to "edge.invalid" and matches. A name that only starts with or contains the
            // label, such as "invalid.example.com", does not match. The port is cut at the first
            // ':', so an endpoint that is only "invalid:51820" still counts.
            h == "invalid" || h.endsWith(".invalid")
        }

    /**
     * Uses the explicit `online` flag when present, otherwise treats a missing status as online;
     * a status of "up", "online" or "active" always counts as online.
     */
    public val isOnline: Boolean
        get() = online ?: (status.isNullOrBlank()) || status.equals("up", ignoreCase = true) ||
            status.equals("online", ignoreCase = true) || status.equals("active", ignoreCase = true)

    /**
     * The public key for this node, taken from the first of the known key fields that is present.
     * Null if none of them is set.
     */
    public val advertisedPublicKey: String?
        get() = publicKey ?: wgPublicKey ?: serverPubkey ?: serverPublicKey
}
