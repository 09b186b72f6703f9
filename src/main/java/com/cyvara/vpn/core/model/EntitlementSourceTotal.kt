/*
 * Holds per-source entitlement totals decoded from JSON with snake_case keys; any missing number
 * defaults to zero.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntitlementSourceTotal(
    val source: String,
    val credits: Int = 0,
    @SerialName("duration_days") val durationDays: Long = 0L,
    @SerialName("traffic_bytes") val trafficBytes: Long = 0L,
)
