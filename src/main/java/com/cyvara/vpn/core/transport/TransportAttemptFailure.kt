package com.cyvara.vpn.core.transport

/** The failure of one transport attempt. */
data class TransportAttemptFailure(val kind: TransportKind, val freshSession: Boolean)
