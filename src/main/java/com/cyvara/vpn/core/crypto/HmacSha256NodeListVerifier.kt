/*
 * Checks a node-list JSON object by recomputing HMAC-SHA256 over its canonical payload with a
 * secret fetched on each call and comparing it to the object's signature field. Checks run in a
 * fixed order (object shape, secret, signature presence, signature decoding, MAC match) and the
 * first failure decides the status. The canonical payload is built before any check on secret or
 * signature, so every result except malformed carries it. The companion signs payloads the same
 * way and returns hex, a form decodeMac accepts.
 */
package com.cyvara.vpn.core.crypto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class HmacSha256NodeListVerifier(
    private val secretProvider: () -> String,
) : NodeListVerifier {

    override fun verify(root: JsonElement): NodeListVerifyResult {
        val obj = root as? JsonObject
            ?: return NodeListVerifyResult.malformed("节点列表响应必须是 JSON 对象")
        val canonicalPayload = CanonicalJson.payloadString(obj)
        val signature = readSignature(obj)
        // The secret is read per call, so a changed setting applies to the next verification; a
        // missing secret is reported before a missing signature.
        val secret = secretProvider().trim()
        if (secret.isEmpty()) {
            return NodeListVerifyResult(
                status = NodeListVerifyStatus.MISSING_SECRET,
                canonicalPayload = canonicalPayload,
                message = HmacUserMessages.MISSING_NODE_LIST_SECRET,
                signature = signature,
            )
        }
        if (signature.isNullOrBlank()) {
            return NodeListVerifyResult(
                status = NodeListVerifyStatus.MISSING_SIGNATURE,
                canonicalPayload = canonicalPayload,
                message = "节点列表缺少 signature，已拒绝使用（未签名缓存不会被读取）。",
                signature = signature,
            )
        }
        val received = HmacSha256.decodeMac(signature)
            ?: return NodeListVerifyResult(
                status = NodeListVerifyStatus.INVALID_SIGNATURE,
                canonicalPayload = canonicalPayload,
                message = "节点列表 signature 不是合法的 HMAC-SHA256（需要 64 位 hex 或 32 字节 Base64）。",
                signature = signature,
            )
        // Secret and payload are both UTF-8 encoded, as in signHex, so a signature from signRoot
        // over the same root verifies here.
        val expected = HmacSha256.digest(secret.encodeToByteArray(), canonicalPayload.encodeToByteArray())
        if (!HmacSha256.equalMac(expected, received)) {
            return NodeListVerifyResult(
                status = NodeListVerifyStatus.INVALID_SIGNATURE,
                canonicalPayload = canonicalPayload,
                message = "节点列表 HMAC-SHA256 校验失败，已拒绝使用（可能被篡改或密钥不匹配）。",
                signature = signature,
            )
        }
        return NodeListVerifyResult(
            status = NodeListVerifyStatus.VERIFIED,
            canonicalPayload = canonicalPayload,
            message = "节点列表 HMAC-SHA256 已校验",
            signature = signature,
        )
    }

    companion object {
        fun signHex(secret: String, canonicalPayload: String): String = HmacSha256.hex(
            secret = secret,
            messageUtf8 = canonicalPayload,
        )

        fun signRoot(secret: String, root: JsonElement): String {
            return signHex(secret, CanonicalJson.payloadString(root))
        }
    }
}
