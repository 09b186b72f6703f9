/*
 * Checks a routing policy's HMAC-SHA256 signature against a secret read on every call and reports
 * a status. The checks run in a fixed order: the root must be a JSON object, the secret must be
 * non-blank, and the signature must be present, decodable and equal to the MAC of the canonical
 * payload. The first failure returns at once. Every result except the malformed one carries the
 * canonical payload and the signature as read.
 */
package com.cyvara.vpn.core.policy

import com.cyvara.vpn.core.crypto.CanonicalJson
import com.cyvara.vpn.core.crypto.HmacSha256

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Verifies an HMAC-SHA256 tag over the [CanonicalJson] payload of a routing policy.
 */
class HmacSha256PolicyVerifier(
    private val secretProvider: () -> String,
) : RoutingPolicyVerifier {

    override fun verify(root: JsonElement): PolicyVerifyResult {
        val obj = root as? JsonObject
            ?: return PolicyVerifyResult.malformed("路由策略响应必须是 JSON 对象")
        val payload = CanonicalJson.payloadString(obj)
        val signature = readSignature(obj)
        // The secret is trimmed, so a whitespace-only secret counts as missing; the secret is
        // checked before the signature, so an unsigned policy still reports MISSING_SECRET.
        val secret = secretProvider().trim()

        // Secret 未配置: 无法校验就拒绝使用服务端版本。
        if (secret.isEmpty()) {
            return PolicyVerifyResult(
                status = PolicyVerifyStatus.MISSING_SECRET,
                canonicalPayload = payload,
                message = "未配置路由策略 HMAC 密钥（ROUTING_POLICY_HMAC_SECRET 或 POLICY_HMAC_SECRET，" +
                    "未单独配置时与节点列表密钥相同）。请打开设置 → HMAC 填写与服务器相同的密钥。" +
                    "未配置时已拒绝使用服务端策略。",
                signature = signature,
            )
        }

        if (signature.isNullOrBlank()) {
            return PolicyVerifyResult(
                status = PolicyVerifyStatus.MISSING_SIGNATURE,
                canonicalPayload = payload,
                message = "路由策略缺少 signature，已拒绝使用服务端副本（未签名缓存不会被读取）。",
                signature = signature,
            )
        }

        // decodeMac 接受 64 位 hex 或 32 字节 Base64。
        val providedMac = HmacSha256.decodeMac(signature)
            ?: return PolicyVerifyResult(
                status = PolicyVerifyStatus.INVALID_SIGNATURE,
                canonicalPayload = payload,
                message = "路由策略 signature 不是合法的 HMAC-SHA256（需要 64 位 hex 或 32 字节 Base64）。",
                signature = signature,
            )

        // The key is the trimmed secret's UTF-8 bytes and the message is the payload's UTF-8
        // bytes; a decodable but mismatched tag gets the same INVALID_SIGNATURE status as an
        // undecodable one, only with a different message.
        val expectedMac = HmacSha256.digest(secret.encodeToByteArray(), payload.encodeToByteArray())
        if (!HmacSha256.equalMac(expectedMac, providedMac)) {
            return PolicyVerifyResult(
                status = PolicyVerifyStatus.INVALID_SIGNATURE,
                canonicalPayload = payload,
                message = "路由策略 HMAC-SHA256 校验失败，已拒绝使用（可能被篡改或密钥不匹配）。",
                signature = signature,
            )
        }

        return PolicyVerifyResult(
            status = PolicyVerifyStatus.VERIFIED,
            canonicalPayload = payload,
            message = "路由策略 HMAC-SHA256 已校验",
            signature = signature,
        )
    }

    companion object {
        /** Hex HMAC-SHA256 of the canonical payload. */
        fun signHex(secret: String, canonicalPayload: String): String =
            HmacSha256.hex(secret, canonicalPayload)

        /**
         * Builds the payload with the same CanonicalJson.payloadString call that verify uses.
         */
        fun signRoot(secret: String, root: JsonElement): String =
            signHex(secret, CanonicalJson.payloadString(root))
    }
}
