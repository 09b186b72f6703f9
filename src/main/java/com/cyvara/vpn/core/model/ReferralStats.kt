/*
 * Holds referral counters, reward totals and claim flags for kotlinx.serialization, mapping
 * snake_case JSON keys to camelCase properties via @SerialName.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as empty, zero or false.
 */
@Serializable
data class ReferralStats(
    val code: String = "",
    val invited: Int = 0,
    val verified: Int = 0,
    @SerialName("clicks_30d") val clicks30d: Long = 0,
    @SerialName("credited_bytes") val creditedBytes: Long = 0,
    @SerialName("credited_days") val creditedDays: Long = 0,
    @SerialName("pending_bytes") val pendingBytes: Long = 0,
    @SerialName("pending_rewards") val pendingRewards: Int = 0,
    @SerialName("in_review") val inReview: Int = 0,
    val referred: Boolean = false,
    @SerialName("can_claim") val canClaim: Boolean = false,
)
