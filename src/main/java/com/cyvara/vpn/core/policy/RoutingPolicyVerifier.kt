package com.cyvara.vpn.core.policy

import com.cyvara.vpn.core.crypto.CanonicalJson
import kotlinx.serialization.json.JsonElement

/**
 * verifyRaw catches any parse failure and reports it as malformed instead of throwing.
 */
fun interface RoutingPolicyVerifier {
    fun verify(root: JsonElement): PolicyVerifyResult

    /** Parses JSON text and verifies it; text that is not valid JSON yields a malformed result. */
    fun verifyRaw(rawJson: String): PolicyVerifyResult =
        kotlin.runCatching { CanonicalJson.parse(rawJson) }
            .fold(
                onSuccess = ::verify,
                onFailure = { PolicyVerifyResult.malformed("路由策略不是合法 JSON") },
            )
}
