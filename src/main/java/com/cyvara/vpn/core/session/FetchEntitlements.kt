/*
 * Fetches entitlements through the repository's api and returns the typed response unchanged.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.EntitlementsResponse

internal suspend fun SessionRepository.fetchEntitlements(): EntitlementsResponse =
    api.entitlements()
