/*
 * Holds one builder call as its method name plus arguments rendered as strings.
 */
package com.cyvara.vpn.core.tunnel

data class VpnBuilderCall(
    val method: String,
    val args: List<String>,
)
