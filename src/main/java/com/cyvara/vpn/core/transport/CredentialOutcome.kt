/*
 * Lists the five results a credential request can lead to, carrying secrets, a delay in
 * milliseconds or a message where needed.
 */
package com.cyvara.vpn.core.transport

sealed class CredentialOutcome {
    data class Ready(val secrets: TransportSecrets) : CredentialOutcome()
    data object FallbackWireGuard : CredentialOutcome()
    data object Refresh : CredentialOutcome()
    data class RetryAfter(val delayMs: Long) : CredentialOutcome()
    data class Rejected(val message: String) : CredentialOutcome()
}
