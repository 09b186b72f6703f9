/*
 * Enumerates referral notices; Unavailable is currently the only defined value.
 */
package com.cyvara.vpn.core.model

enum class ReferralNotice {
    Unavailable,
}
