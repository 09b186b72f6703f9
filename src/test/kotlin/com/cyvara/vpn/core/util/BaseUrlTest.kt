/*
 * Checks normalizeBaseUrl. Surrounding spaces are trimmed and a trailing slash is added, and http
 * passes only when the second argument is true. A bare host path, or a URL without a scheme,
 * throws IllegalArgumentException.
 */
package com.cyvara.vpn.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BaseUrlTest {
    @Test
    fun baseUrlIsNormalizedAndUnusableOnesAreRejected() {
        assertEquals("https://h.example/vpn/api/v1/", normalizeBaseUrl("  https://h.example/vpn/api/v1 ", false))
        assertEquals("http://127.0.0.1:8080/api/v1/", normalizeBaseUrl("http://127.0.0.1:8080/api/v1/", true))
        assertThrows(IllegalArgumentException::class.java) { normalizeBaseUrl("http://h.example/api/v1/", false) }
        assertThrows(IllegalArgumentException::class.java) { normalizeBaseUrl("https://h.example/", false) }
        assertThrows(IllegalArgumentException::class.java) { normalizeBaseUrl("h.example/api/v1/", true) }
    }
}
