/*
 * Fetches referral data as raw JSON, mapping a null api result to JsonNull.
 */
package com.cyvara.vpn.core.session

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun SessionRepository.fetchReferralRaw(): JsonElement = api.referralMe() ?: JsonNull
