package com.cyvara.vpn.core.tunnel

/** 智能模式的兜底行为。 */
enum class SmartRoutingFallback {
    /** 无兜底 */
    NONE,

    /** 使用代理 CIDR */
    PROXY_CIDRS,

    /** 全隧道 + DNS 分流 */
    FULL_TUNNEL_SPLIT_DNS,
}
