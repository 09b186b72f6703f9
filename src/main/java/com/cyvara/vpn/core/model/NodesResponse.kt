/*
 * Deserializable node list with an optional signature and issue time; absent JSON fields fall back
 * to defaults.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NodesResponse(
    val nodes: List<Node> = emptyList(),
    val signature: String? = null,
    @SerialName("issued_at") val issuedAt: String? = null,
)
