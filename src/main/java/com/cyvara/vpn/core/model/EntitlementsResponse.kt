package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `me/entitlements`：订阅状态、剩余流量及按来源汇总的权益。 */
@Serializable
data class EntitlementsResponse(
    @SerialName("subscription_status") val subscriptionStatus: String? = null,
    @SerialName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    @SerialName("traffic_bytes_remaining") val trafficBytesRemaining: Long? = null,
    @SerialName("subscription_bytes_remaining") val subscriptionBytesRemaining: Long? = null,
    @SerialName("addon_bytes_remaining") val addonBytesRemaining: Long? = null,
    @SerialName("by_source") val bySource: List<EntitlementSourceTotal> = emptyList(),
)
