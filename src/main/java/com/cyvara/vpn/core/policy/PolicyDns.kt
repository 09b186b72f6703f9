/*
 * Holds DNS server strings in four lists, each defaulting to empty.
 */
package com.cyvara.vpn.core.policy

data class PolicyDns(
    val global: List<String> = emptyList(),
    val proxy: List<String> = emptyList(),
    val direct: List<String> = emptyList(),
    val connect: List<String> = emptyList(),
)
