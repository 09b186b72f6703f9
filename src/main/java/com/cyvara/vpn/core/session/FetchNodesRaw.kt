/*
 * Fetches node data as raw JSON, turning a null api result into JsonNull.
 */
package com.cyvara.vpn.core.session

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun SessionRepository.fetchNodesRaw(): JsonElement = api.nodes() ?: JsonNull
