package com.cyvara.vpn.ui.nodes

import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.session.NodeListSelection

/** In switch mode, picking the node that is already connected does nothing. */
internal class NodeSelectAction(
    private val selection: NodeListSelection,
    private val node: Node,
    private val connectedId: String?,
    private val onSelect: (Node) -> Unit,
) : () -> Unit {
    /**
     * Outside switch mode every pick is forwarded, even picking the connected node again.
     */
    override fun invoke() {
        if (selection != NodeListSelection.Switch || node.stableId != connectedId) {
            onSelect(node)
        }
    }
}
