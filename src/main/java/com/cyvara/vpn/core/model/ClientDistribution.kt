/*
 * Enumerates exactly two distribution values, PLAY and DIRECT, with no other members.
 */
package com.cyvara.vpn.core.model

enum class ClientDistribution {
    PLAY,
    DIRECT,
}
