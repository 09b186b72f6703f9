/*
 * Chooses an install plan by checking self-update support, then byte match, then certificate
 * match, so the first failing check decides the plan.
 */
package com.cyvara.vpn.core.update

object UpdateInstallGate {
    fun plan(track: UpdateTrack, bytesMatch: Boolean, certsMatch: Boolean): InstallPlan =
        when {
            !track.selfUpdate -> InstallPlan.OPEN_STORE
            !bytesMatch -> InstallPlan.REJECT_BYTES
            !certsMatch -> InstallPlan.REJECT_CERT
            else -> InstallPlan.INSTALL
        }
}
