package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 推荐规则：「注册赠送 + 充值返利」两套规则。

@Serializable
data class ReferralRules(
    @SerialName("signup_referrer_bytes") val signupReferrerBytes: Long = 0L,
    @SerialName("signup_referrer_days") val signupReferrerDays: Int = 0,
    @SerialName("signup_referee_bytes") val signupRefereeBytes: Long = 0L,
    @SerialName("signup_referee_days") val signupRefereeDays: Int = 0,
    @SerialName("recharge_enabled") val rechargeEnabled: Boolean = false,
    @SerialName("recharge_percent") val rechargePercent: Int = 0,
    @SerialName("recharge_first_only") val rechargeFirstOnly: Boolean = false,
    @SerialName("hold_days") val holdDays: Int = 0,
    @SerialName("monthly_cap") val monthlyCap: Int = 0,
    @SerialName("lifetime_cap") val lifetimeCap: Int = 0,
    @SerialName("claim_window_hours") val claimWindowHours: Int = 0,
)
