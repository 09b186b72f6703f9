/*
 * Pairs a verification status with a canonical payload, a message and an optional signature.
 */
package com.cyvara.vpn.core.policy

data class PolicyVerifyResult(
    val status: PolicyVerifyStatus,
    val canonicalPayload: String,
    val message: String,
    val signature: String? = null,
) {
    val ok: Boolean get() = status == PolicyVerifyStatus.VERIFIED

    companion object {
        /**
         * Builds a MALFORMED result with no payload text and no signature.
         */
        fun malformed(message: String) = PolicyVerifyResult(
            status = PolicyVerifyStatus.MALFORMED,
            canonicalPayload = "",
            message = message,
        )
    }
}
