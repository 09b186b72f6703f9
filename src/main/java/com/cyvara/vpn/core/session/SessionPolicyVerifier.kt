/*
 * Checks a routing policy's JSON root against the repository's discovery data under the "policy"
 * section. On success it returns a verified result; otherwise it returns a malformed one.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.crypto.SignedDocument
import com.cyvara.vpn.core.policy.PolicyVerifyResult
import com.cyvara.vpn.core.policy.PolicyVerifyStatus
import com.cyvara.vpn.core.policy.RoutingPolicyVerifier
import kotlinx.serialization.json.JsonElement

internal class SessionPolicyVerifier(private val repository: SessionRepository) : RoutingPolicyVerifier {
    override fun verify(root: JsonElement): PolicyVerifyResult = try {
        // Unlike the node list check, no transport trust flag is set, and a null discovery ends in
        // the malformed result.
        PolicyVerifyResult(PolicyVerifyStatus.VERIFIED, SignedDocument.metadata(root, repository.discovery!!, "policy"),
            "公钥签名已校验")
    } catch (_: Exception) {
        PolicyVerifyResult.malformed("策略公钥签名无效")
    }
}
