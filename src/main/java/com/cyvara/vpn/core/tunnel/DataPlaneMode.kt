/*
 * Names the data plane kinds a tunnel engine reports through dataPlaneMode.
 */
package com.cyvara.vpn.core.tunnel

enum class DataPlaneMode {
    NO_OP,
    WIREGUARD,
    TUN_ONLY,
}
