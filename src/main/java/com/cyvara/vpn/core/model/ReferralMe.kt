package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as a disabled, empty referral.
 */
@Serializable
data class ReferralMe(
    val enabled: Boolean = false,
    val code: String = "",
    val link: String = "",
    @SerialName("email_verified") val emailVerified: Boolean = false,
    val stats: ReferralStats = ReferralStats(),
    val points: ReferralPoints = ReferralPoints(),
    val rules: ReferralRules = ReferralRules(),
) {
    /**
     * Visibility follows enabled alone, not code or email verification.
     */
    val showsCard: Boolean get() = enabled
    /** Prefer the link; fall back to the bare code when the link is blank. */
    val shareText: String get() = link.trim().ifBlank { code.trim() }
}
