/*
 * Builds the node list route, passing the snapshot, a latency map keyed by node id and the probing
 * flag from Compose State into NodeListScreen. Back, refresh and probe callbacks go straight to
 * the navigation controller or the view model. Selecting a node either switches the live tunnel or
 * only records the choice, then pops back to the previous screen.
 */
package com.cyvara.vpn

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.ui.VpnViewModel
import com.cyvara.vpn.ui.nodes.NodeListScreen

/**
 * latencyState values are Long?, and the map is handed to the screen unchanged, nulls included.
 */
internal class MainActivityNodesContent(
    private val nav: NavHostController,
    private val vm: VpnViewModel,
    private val snapshotState: State<SessionSnapshot>,
    private val latencyState: State<Map<String, Long?>>,
    private val probingState: State<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A tap counts as a live switch only when the phase is Connected, the session is not
        // limited and the mode is not TUN_ONLY; the cast to Connected runs only after the
        // short-circuit && has checked that phase. For example, when connected on node A in
        // TUN_ONLY mode, tapping B calls selectNode, and tapping A also calls selectNode because
        // isActiveNode needs isConnected.
        NodeListScreen(
            snapshot = snapshotState.value,
            onBack = { nav.popBackStack() },
            onRefresh = vm::refreshNodes,
            onSelectNode = { node: Node ->
                val snap = snapshotState.value
                val isConnected = snap.connection is ConnectionPhase.Connected &&
                    !snap.isLimitedTunOnly &&
                    snap.dataPlaneMode != DataPlaneMode.TUN_ONLY
                val isActiveNode = isConnected &&
                    (snap.connection as ConnectionPhase.Connected).nodeId == node.stableId
                // Selecting the node already in use, or any node mid-switch, does nothing
                if (snap.connection is ConnectionPhase.Switching || isActiveNode) return@NodeListScreen
                if (isConnected) vm.switchNode(node.stableId) else vm.selectNode(node.stableId)
                nav.popBackStack()
            },
            latencyByNodeId = latencyState.value,
            probing = probingState.value,
            onProbe = vm::probeNodes,
        )
    }
}
