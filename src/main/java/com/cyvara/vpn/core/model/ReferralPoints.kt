/*
 * Holds a referral points summary decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to camelCase properties.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode to zero, false or a null nextExpiry
 * instead of failing.
 */
@Serializable
data class ReferralPoints(val balance: Long = 0, val debt: Long = 0, @SerialName("expiring_30d") val expiring30d: Long = 0, @SerialName("next_expiry") val nextExpiry: String? = null, val enabled: Boolean = false,
    @SerialName("points_per_gb") val pointsPerGb: Int = 0, @SerialName("points_per_signup") val pointsPerSignup: Int = 0, @SerialName("points_per_paid") val pointsPerPaid: Int = 0, @SerialName("expire_months") val expireMonths: Int = 0)
