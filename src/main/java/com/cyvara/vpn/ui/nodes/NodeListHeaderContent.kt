/*
 * Builds the header item above the node list: a search field, two filter chips, a status line, a
 * recommend button and a TCP probe button with explanation text. The search and chip states are
 * MutableState objects owned by the caller, so edits here write straight into them and the
 * caller's filtering picks them up on recomposition. The other inputs are plain values. The class
 * keeps no state of its own and only turns clicks into onSelect and onProbe calls. The wrapper
 * function builds a fresh instance on each composition and runs Content in the item scope.
 */
package com.cyvara.vpn.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.model.NodeCatalog
import com.cyvara.vpn.core.session.NodeListSelection
import com.cyvara.vpn.core.session.SessionSnapshot

internal class NodeListHeaderContent(
    private val queryState: MutableState<String>,
    private val verified: Boolean,
    private val nodes: List<Node>,
    private val snapshot: SessionSnapshot,
    private val hint: String?,
    private val selection: NodeListSelection,
    private val connectedId: String?,
    private val onSelect: (Node) -> Unit,
    private val canSelect: Boolean,
    private val onProbe: (List<Node>) -> Unit,
    private val visible: List<Node>,
    private val probing: Boolean,
    private val onlyFavoritesState: MutableState<Boolean>,
    private val sortByLatencyState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each keystroke stores the raw text in queryState without trimming, so blank handling
            // is left to readers such as the empty-state check.
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索节点名称 / 国家 / 标签 / REALITY server pin") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip just flips its own boolean. The two are independent, so favorites-only
                // and latency sorting can both be on at once.
                FilterChip(
                    selected = onlyFavoritesState.value,
                    onClick = { onlyFavoritesState.value = !onlyFavoritesState.value },
                    label = { Text("仅收藏") },
                )
                FilterChip(
                    selected = sortByLatencyState.value,
                    onClick = { sortByLatencyState.value = !sortByLatencyState.value },
                    label = { Text("按延迟排序") },
                )
            }
            // The count uses nodes, not visible, so filters don't change it: 12 nodes with 3
            // matching still shows 12. The cache suffix appears only when snapshot.nodes is
            // non-null and fromCache is true.
            Text(
                text =
                    if (!verified) {
                        "节点列表尚未就绪，请刷新重试"
                    } else {
                        "${nodes.size} 个已验证节点" + if (snapshot.nodes?.fromCache == true) " · 离线缓存" else ""
                    },
                style = MaterialTheme.typography.bodySmall,
            )
            hint?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // remember keyed on these four inputs keeps the same lambda across recompositions
            // until one of them changes.
            val recommendAction: () -> Unit =
                remember(nodes, selection, connectedId, onSelect) {
                    {
                        // The recommendation is taken from the full nodes list at click time, so
                        // filters never affect it. A null result does nothing. In Switch mode,
                        // picking the already connected node is skipped.
                        NodeCatalog.recommended(nodes)?.let { node ->
                            if (selection != NodeListSelection.Switch || node.stableId != connectedId) {
                                onSelect(node)
                            }
                        }
                    }
                }
            // Enabled only when selection is allowed and a recommendation exists. recommended is
            // evaluated here on every recomposition as well as on click.
            Button(
                onClick = recommendAction,
                enabled = canSelect && NodeCatalog.recommended(nodes) != null,
            ) { Text("一键选择推荐节点") }
            Text(
                text = "推荐按服务端负载，与测速无关。",
                style = MaterialTheme.typography.bodySmall,
            )
            // Captures visible, so a probe covers exactly the currently filtered list. It is
            // rebuilt only when onProbe or visible changes.
            val probeAction =
                remember(onProbe, visible) {
                    { onProbe(visible) }
                }
            // Disabled while unverified, while a probe is running, or when no visible node is
            // online. For example, filtering down to offline nodes only turns it off.
            Button(
                onClick = probeAction,
                enabled = verified && !probing && visible.any { it.isOnline },
            ) { ProbeButtonLabel(probing = probing) }
            Text(
                text =
                    "测速是到该节点主机 443 端口的 TCP 连接耗时，用来" +
                        "估计可达性。不是 WireGuard 握手（WireGuard 走 UDP）" +
                        "，也不是带宽。结果只保存在本次打开期间。",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The header item as NodeListContent calls it. */
@Composable
internal fun LazyItemScope.NodeListHeader(
    queryState: MutableState<String>,
    verified: Boolean,
    nodes: List<Node>,
    snapshot: SessionSnapshot,
    hint: String?,
    selection: NodeListSelection,
    connectedId: String?,
    onSelect: (Node) -> Unit,
    canSelect: Boolean,
    onProbe: (List<Node>) -> Unit,
    visible: List<Node>,
    probing: Boolean,
    onlyFavoritesState: MutableState<Boolean>,
    sortByLatencyState: MutableState<Boolean>,
) = with(
    NodeListHeaderContent(
        queryState, verified, nodes, snapshot, hint, selection, connectedId, onSelect, canSelect,
        onProbe, visible, probing, onlyFavoritesState, sortByLatencyState,
    ),
) { Content() }

@Composable
internal fun ProbeButtonLabel(probing: Boolean) {
    // Switches to the in-progress label while probing so a repeat press isn't expected; the button
    // is disabled then anyway.
    Text(if (probing) "测速中…" else "TCP 测速")
}
