/*
 * Drops an active VPN connection when the current update state blocks connecting, unless the
 * caller asks to keep protection.
 */
package com.cyvara.vpn

import androidx.compose.runtime.State
import com.cyvara.vpn.core.update.UpdateSnapshot
import com.cyvara.vpn.ui.VpnViewModel

internal suspend fun disconnectIfBlocked(
    update: State<UpdateSnapshot>,
    vpnConnected: Boolean,
    keepVpnProtected: Boolean,
    vm: VpnViewModel,
) {
    if (update.value.blocksConnect && vpnConnected && !keepVpnProtected) vm.disconnect()
}
