/*
 * Carries a verification outcome; ok is true only for VERIFIED.
 */
package com.cyvara.vpn.core.crypto

data class NodeListVerifyResult(
    val status: NodeListVerifyStatus,
    val canonicalPayload: String,
    val message: String,
    val signature: String? = null,
    val transportsTrusted: Boolean = false,
) {
    val ok: Boolean get() = status == NodeListVerifyStatus.VERIFIED

    companion object {
        /**
         * Malformed results have an empty payload and no signature, since no JSON object was
         * canonicalized.
         */
        fun malformed(message: String) = NodeListVerifyResult(
            status = NodeListVerifyStatus.MALFORMED,
            canonicalPayload = "",
            message = message,
            transportsTrusted = false,
        )
    }
}
