/*
 * Maps a session snapshot to what the node list allows, then derives whether a selection is
 * permitted and which hint, if any, to show.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.tunnel.DataPlaneMode

enum class NodeListSelection {
    Pick,
    Switch,
    Switching,
    Locked,
    Busy,
}

/**
 * A Connected session in TUN_ONLY mode is Locked rather than Switch; CheckingQuota,
 * CreatingSession, StartingTunnel, Reconnecting and Stopping all fall through to Busy.
 */
fun SessionSnapshot.nodeListSelection(): NodeListSelection = when {
    connection is ConnectionPhase.Switching -> NodeListSelection.Switching
    connection is ConnectionPhase.Limited -> NodeListSelection.Locked
    connection is ConnectionPhase.Connected -> {
        if (dataPlaneMode == DataPlaneMode.TUN_ONLY) {
            NodeListSelection.Locked
        } else {
            NodeListSelection.Switch
        }
    }
    connection == ConnectionPhase.Disconnected || connection is ConnectionPhase.Failed ->
        NodeListSelection.Pick
    else -> NodeListSelection.Busy
}

fun NodeListSelection.allowsSelection(): Boolean =
    this == NodeListSelection.Pick || this == NodeListSelection.Switch

fun NodeListSelection.hint(): String? = when (this) {
    NodeListSelection.Switching -> "切换中…"
    NodeListSelection.Locked -> "先断开当前连接，再切换节点"
    NodeListSelection.Pick, NodeListSelection.Switch, NodeListSelection.Busy -> null
}
