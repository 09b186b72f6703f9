/*
 * Outcome of ReconnectPolicy.next: retry with attempt number and delay, or stop.
 */
package com.cyvara.vpn.core.session

sealed class RecoveryDecision {
    data class Retry(val attempt: Int, val delayMs: Long) : RecoveryDecision()
    data object StopQuota : RecoveryDecision()
    data object StopMaxAttempts : RecoveryDecision()
}
