package com.cyvara.vpn.core.tunnel

/** High-level data-plane state surfaced to the UI layers. */
enum class TunnelState {
    /** No tunnel is running. */
    Idle,

    /** A start/reconnect is in flight. */
    Starting,

    /** The data plane believes it is up. */
    Up,

    /** Teardown in flight. */
    Stopping,

    /** The last start attempt failed; see [TunnelEngine.lastError]. */
    Failed,
}
