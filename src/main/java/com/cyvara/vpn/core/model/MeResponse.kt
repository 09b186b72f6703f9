/*
 * Models the account response decoded from JSON and derives from it whether the client may connect
 * and what subscription text to show. Optional fields default to null or zero when absent. Status
 * is compared case-insensitively, while subscriptionStatus must match exactly.
 */
package com.cyvara.vpn.core.model

import java.time.ZoneId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val email: String,
    @SerialName("traffic_bytes_remaining") val trafficBytesRemaining: Long = 0L,
    val status: String? = null,
    @SerialName("subscription_status") val subscriptionStatus: String? = null,
    @SerialName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    @SerialName("subscription_bytes_remaining") val subscriptionBytesRemaining: Long? = null,
    @SerialName("addon_bytes_remaining") val addonBytesRemaining: Long? = null,
    @SerialName("can_connect") val serverCanConnect: Boolean? = null,
) {
    /**
     * A null or blank status counts as active, so an absent status never blocks on its own.
     */
    val isActive: Boolean
        get() = status.isNullOrBlank() || status.equals("active", ignoreCase = true)

    /**
     * Because trafficBytesRemaining defaults to 0, a response without that field counts as
     * exhausted, so status "active" with no byte count still makes canConnect false.
     */
    val isQuotaExhausted: Boolean
        get() = trafficBytesRemaining <= 0L ||
            status.equals("quota_exhausted", ignoreCase = true) ||
            status.equals("exhausted", ignoreCase = true)

    val isAccountBlocked: Boolean
        get() = status.equals("suspended", ignoreCase = true) ||
            status.equals("disabled", ignoreCase = true) ||
            status.equals("banned", ignoreCase = true) ||
            status.equals("expired", ignoreCase = true)

    /**
     * A null status means unknown and does not block, but "expired" or "none" does; "Active" in
     * another case also blocks.
     */
    val isSubscriptionInactive: Boolean
        get() = subscriptionStatus != null &&
            subscriptionStatus !in listOf("active", "legacy_traffic")

    val subscriptionLabel: String
        get() = when (subscriptionStatus) {
            "active" -> {
                val exp = EntitlementsPresentation.formatInstant(subscriptionExpiresAt, ZoneId.systemDefault())
                // Falls back to the label without a date when formatInstant yields null or blank.
                if (exp.isNullOrBlank()) "订阅有效" else "订阅有效 · 到期 $exp"
            }
            "expired" -> "订阅已到期，请续费；补充流量保留"
            "none" -> "尚未订阅，请选择时长套餐"
            "legacy_traffic" -> "历史流量包账户"
            else -> "订阅状态尚未确认"
        }

    // A missing server flag does not block; only an explicit false does.
    val canConnect: Boolean
        get() = isActive &&
            !isQuotaExhausted &&
            !isAccountBlocked &&
            !isSubscriptionInactive &&
            serverCanConnect != false
}
