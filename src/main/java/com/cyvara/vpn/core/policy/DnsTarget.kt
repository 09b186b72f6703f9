/*
 * Any value other than "direct" in any letter case, including null, maps to PROXY.
 */
package com.cyvara.vpn.core.policy

enum class DnsTarget {
    PROXY,
    DIRECT;

    companion object {
        fun fromRaw(raw: String?): DnsTarget = when {
            raw.equals("direct", ignoreCase = true) -> DIRECT
            else -> PROXY
        }
    }
}
