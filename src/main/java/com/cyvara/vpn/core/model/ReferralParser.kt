/*
 * Decodes referral JSON, text or parsed element, into ReferralMe via ApiJson.
 */
package com.cyvara.vpn.core.model

import com.cyvara.vpn.core.api.ApiJson
import kotlinx.serialization.json.JsonElement

object ReferralParser {
    /**
     * Absent keys fall back to ReferralMe defaults.
     */
    fun parse(raw: String): ReferralMe = ApiJson.json.decodeFromString(ReferralMe.serializer(), raw)

    fun parse(element: JsonElement): ReferralMe =
        ApiJson.json.decodeFromJsonElement(ReferralMe.serializer(), element)
}
