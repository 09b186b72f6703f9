/*
 * Returns the api's me() response as a MeResponse, with no further processing.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.MeResponse

internal suspend fun SessionRepository.fetchMe(): MeResponse = api.me()
