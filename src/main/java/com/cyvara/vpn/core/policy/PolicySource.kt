/*
 * Enumerates three policy origins: network, cache and bundled.
 */
package com.cyvara.vpn.core.policy

enum class PolicySource {
    NETWORK,
    CACHE,
    BUNDLED,
}
