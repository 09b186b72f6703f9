/*
 * Each check puts the SDK test first, so the && short-circuits and the VpnService property is
 * never read on older releases.
 */
package com.cyvara.vpn.vpn

import android.net.VpnService
import android.os.Build

/** 系统「始终开启 VPN」与锁网（lockdown）状态；API 29 以下系统不提供查询，视为关闭。 */
object VpnLockdown {
    fun isLockdownEnabled(service: VpnService): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && service.isLockdownEnabled

    fun isAlwaysOn(service: VpnService): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && service.isAlwaysOn
}
