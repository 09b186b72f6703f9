/*
 * Builds the home route's screen from shared session state, wiring each HomeScreen callback to the
 * view model, the navigation controller or the activity. Snapshot, busy and refreshing values are
 * read from Compose State inside the composable, so the screen redraws when any of them changes.
 * The connect button reads the snapshot again when tapped, so its choice between disconnecting and
 * starting a connection follows the phase at that moment rather than at the last redraw.
 */
package com.cyvara.vpn

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.ui.VpnViewModel
import com.cyvara.vpn.ui.home.HomeScreen

/**
 * Takes State holders rather than plain values so that each recomposition of Content sees the
 * current values.
 */
internal class MainActivityHomeContent(
    private val snapshotState: State<SessionSnapshot>,
    private val vm: VpnViewModel,
    private val container: AppContainer,
    private val nav: NavHostController,
    private val activity: MainActivity,
    private val vpnConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val busyState: State<Boolean>,
    private val refreshingState: State<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Refresh on this screen calls refreshHome, while the refresh-all action calls
        // refreshNodes, the same call the node list uses.
        HomeScreen(
            snapshot = snapshotState.value,
            busy = busyState.value,
            onToggleConnect = {
                when (snapshotState.value.connection) {
                    is ConnectionPhase.Connected,
                    is ConnectionPhase.Limited,
                    is ConnectionPhase.Reconnecting,
                    is ConnectionPhase.Switching -> vm.disconnect()
                    // Only Disconnected and Failed start a connection through requestConnect,
                    // which also gets the consent launcher and the navigation controller; any
                    // phase not listed here falls to else, so the tap does nothing.
                    ConnectionPhase.Disconnected,
                    is ConnectionPhase.Failed -> requestConnect(container, nav, activity, vpnConsent, vm, snapshotState)
                    else -> Unit
                }
            },
            onManageNodes = { nav.navigate("nodes") },
            onOpenSettings = { nav.navigate("settings") },
            onManageSubscription = { activity.openUrl(snapshotState.value.billingWebUrl) },
            onRefresh = vm::refreshHome,
            refreshing = refreshingState.value,
            onRefreshAll = vm::refreshNodes,
        )
    }
}
