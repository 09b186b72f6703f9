/*
 * The invite section shows only for DIRECT distribution, never for PLAY.
 */
package com.cyvara.vpn.core.model

fun showInviteSection(distribution: ClientDistribution): Boolean =
    when (distribution) {
        ClientDistribution.PLAY -> false
        ClientDistribution.DIRECT -> true
    }
