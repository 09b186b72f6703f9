/*
 * Causes that can trigger a session recovery attempt.
 */
package com.cyvara.vpn.core.session

enum class RecoveryReason {
    TunnelDown,
    NetworkChange,
    VpnRevoked,
    HeartbeatFailure,
    ProcessResume,
    AlwaysOn,
}
