/*
 * Five verification outcomes; only VERIFIED makes PolicyVerifyResult.ok true.
 */
package com.cyvara.vpn.core.policy

enum class PolicyVerifyStatus {
    VERIFIED,
    MISSING_SECRET,
    MISSING_SIGNATURE,
    INVALID_SIGNATURE,
    MALFORMED,
}
