/*
 * Referral visibility passes the build-time flag through unchanged.
 */
package com.cyvara.vpn.core.model

object ReferralBuildGate {
    fun visible(showReferralsInBuild: Boolean): Boolean = showReferralsInBuild
}
