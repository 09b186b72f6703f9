/*
 * Fetches the routing policy as raw JSON, so callers get JsonNull, never null.
 */
package com.cyvara.vpn.core.session

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun SessionRepository.fetchPolicyRaw(): JsonElement = api.routingPolicy() ?: JsonNull
