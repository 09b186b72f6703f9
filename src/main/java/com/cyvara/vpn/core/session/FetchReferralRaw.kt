package com.cyvara.vpn.core.session

import kotlinx.serialization.json.JsonElement

/**
 * Returned undecoded as JsonElement; any api error reaches the caller unchanged.
 */
internal suspend fun SessionRepository.fetchReferralRaw(): JsonElement = api.referralMe()
