/*
 * Suspends the calling coroutine for the given number of milliseconds.
 */
package com.cyvara.vpn.core.session

import kotlinx.coroutines.delay

private class DelayStep {
    suspend fun execute(millis: Long) {
        delay(millis)
    }
}
