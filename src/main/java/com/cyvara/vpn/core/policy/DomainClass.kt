package com.cyvara.vpn.core.policy

/** Where a domain's traffic is expected to flow. */
enum class DomainClass {
    PROXY,
    DIRECT,
    /** Private / loopback literal address. */
    LAN_DIRECT,
    DEFAULT_PROXY,
}
