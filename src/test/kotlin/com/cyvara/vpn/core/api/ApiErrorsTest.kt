/*
 * Feeds parseApiException with JSON, plain-text and empty bodies. It checks the resulting
 * predicates, error code and message, then which failures isTerminalRefreshFailure treats as
 * final.
 */
package com.cyvara.vpn.core.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiErrorsTest {
    @Test
    fun errorBodiesBecomeTheMatchingApiException() {
        val device = parseApiException(409, """{"code":"device_credential_required","message":"x"}""", ApiJson.json)
        assertTrue(device.isDeviceCredentialRequired())
        // The body's message "x" is ignored in favour of the fixed
        // DEVICE_CREDENTIAL_REQUIRED_MESSAGE.
        assertEquals(DEVICE_CREDENTIAL_REQUIRED_MESSAGE, device.message)

        val unauthorized = parseApiException(401, """{"error":"unauthorized","message":"登录已失效"}""", ApiJson.json)
        assertTrue(unauthorized.isUnauthorized())
        assertEquals("unauthorized", unauthorized.errorCode)
        assertEquals("登录已失效", unauthorized.message)

        val upgrade = parseApiException(426, """{"code":"upgrade_required"}""", ApiJson.json)
        assertTrue(upgrade.isUpgradeRequired())
        // With no message field in the body, the code itself becomes the message.
        assertEquals("upgrade_required", upgrade.message)

        val quota = parseApiException(402, """{"code":"quota_exhausted","message":"no traffic"}""", ApiJson.json)
        assertTrue(quota.isQuota())
        // accessMessage is a fixed localized text for quota errors, not the server's "no traffic".
        assertEquals("流量已用尽", quota.accessMessage)

        // Malformed and empty bodies fall back to the raw text, then to the status.
        assertEquals("oops", parseApiException(500, "oops", ApiJson.json).message)
        assertEquals("HTTP 503", parseApiException(503, "", ApiJson.json).message)

        // A 401 whose detail is refresh_token_reused is terminal, while the plain unauthorized 401
        // is not.
        assertTrue(isTerminalRefreshFailure(parseApiException(401, """{"detail":"refresh_token_reused"}""", ApiJson.json)))
        assertFalse(isTerminalRefreshFailure(unauthorized))
    }
}
