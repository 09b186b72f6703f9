/*
 * Checks a node list's JSON root against the repository's discovery data under the "nodes"
 * section. On success it returns a verified result with transports marked trusted; otherwise it
 * returns a malformed result.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.crypto.NodeListVerifier
import com.cyvara.vpn.core.crypto.NodeListVerifyResult
import com.cyvara.vpn.core.crypto.NodeListVerifyStatus
import com.cyvara.vpn.core.crypto.SignedDocument
import kotlinx.serialization.json.JsonElement

internal class SessionNodeListVerifier(private val repository: SessionRepository) : NodeListVerifier {
    override fun verify(root: JsonElement): NodeListVerifyResult = try {
        // A null discovery throws at the non-null assertion. That exception, like any other thrown
        // here, falls into the malformed branch.
        NodeListVerifyResult(NodeListVerifyStatus.VERIFIED, SignedDocument.metadata(root, repository.discovery!!, "nodes"),
            "公钥签名已校验", transportsTrusted = true)
    } catch (_: Exception) {
        NodeListVerifyResult.malformed("节点公钥签名无效")
    }
}
