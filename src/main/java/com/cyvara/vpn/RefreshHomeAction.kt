/*
 * Exposes the view model's home refresh as a plain no-argument callback.
 */
package com.cyvara.vpn

import com.cyvara.vpn.ui.VpnViewModel

internal fun VpnViewModel.refreshHomeAction(): () -> Unit = ::refreshHome
