/*
 * Exposes the view model's pull-to-refresh handler as a plain no-argument callback.
 */
package com.cyvara.vpn

import com.cyvara.vpn.ui.VpnViewModel

internal fun VpnViewModel.pullToRefreshAction(): () -> Unit = ::pullToRefresh
