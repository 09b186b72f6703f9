/*
 * Builds the node-picking screen. NodeListScreen reads the session snapshot, derives the node list
 * and the filtered and optionally sorted visible subset, then packs these values and the
 * screen-owned UI states into a NodeListContent object, which the Scaffold calls with its inner
 * padding. NodeListContent lays out a lazy column: a header item, an empty-state item when nothing
 * is visible, then one card per visible node. The filter and favourite states are MutableStates
 * created here and handed down, so a change made by a child composable recomposes this screen and
 * recomputes the visible list.
 */
package com.cyvara.vpn.ui.nodes

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.model.NodeCatalog
import com.cyvara.vpn.core.model.orderByTcpLatency
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.NodeListSelection
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.core.session.allowsSelection
import com.cyvara.vpn.core.session.hint
import com.cyvara.vpn.core.session.nodeListSelection

private const val FAVORITES_PREFS = "node_list"
private const val FAVORITES_KEY = "favorite_node_ids"

/**
 * The verified node list with search, favourites and latency sort. Only a verified list is shown;
 * the favourites persist in SharedPreferences, the filters live as long as the screen.
 */
@Composable
fun NodeListScreen(
    snapshot: SessionSnapshot,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectNode: (Node) -> Unit,
    latencyByNodeId: Map<String, Long?>,
    probing: Boolean,
    onProbe: (List<Node>) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context, so getSharedPreferences runs once per context rather than on every
    // recomposition.
    val prefs = remember(context) { context.getSharedPreferences(FAVORITES_PREFS, Context.MODE_PRIVATE) }
    // rememberSaveable keeps the query and both toggles across configuration changes; they start
    // as an empty query with both toggles off.
    val queryState = rememberSaveable { mutableStateOf("") }
    val onlyFavoritesState = rememberSaveable { mutableStateOf(false) }
    val sortByLatencyState = rememberSaveable { mutableStateOf(false) }
    // Plain remember keyed on prefs, so the stored set is read only once per prefs object. A
    // missing key gives null, which becomes an empty set, and toSet gives the state its own
    // read-only set.
    val favoritesState = remember(prefs) { mutableStateOf(prefs.getStringSet(FAVORITES_KEY, null).orEmpty().toSet()) }
    // Comparing with true maps both a null nodes field and a false or null verified flag to false.
    val verified = snapshot.nodes?.verified == true
    // An unverified list yields no nodes even when a response is present, and a null response also
    // gives an empty list.
    val nodes = if (verified) snapshot.nodes?.response?.nodes.orEmpty() else emptyList()
    val selection = snapshot.nodeListSelection()
    // Runs on every recomposition with the current query, favourites and favourites-only flag.
    val found = NodeCatalog.search(nodes, queryState.value, favoritesState.value, onlyFavoritesState.value)
    // Sorting happens after filtering, so only the nodes that passed the search are reordered. The
    // latency map may hold null values.
    val visible = if (sortByLatencyState.value) orderByTcpLatency(found, latencyByNodeId) else found
    // Called inside the Scaffold's lambda rather than passed as its content: the compiled class
    // has no Function3 bridge for the Scaffold to call.
    val content = NodeListContent(
        queryState = queryState,
        onlyFavoritesState = onlyFavoritesState,
        sortByLatencyState = sortByLatencyState,
        verified = verified,
        nodes = nodes,
        snapshot = snapshot,
        hint = selection.hint(),
        selection = selection,
        connectedId = (snapshot.connection as? ConnectionPhase.Connected)?.nodeId,
        onSelect = onSelectNode,
        canSelect = selection.allowsSelection(),
        onProbe = onProbe,
        visible = visible,
        probing = probing,
        latency = latencyByNodeId,
        favoritesState = favoritesState,
        prefs = prefs,
        favoriteKey = FAVORITES_KEY,
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("选择节点") },
                navigationIcon = { OutlinedButton(onClick = onBack) { Text("返回") } },
                actions = { TextButton(onClick = onRefresh) { Text("刷新") } },
            )
        },
    ) { padding ->
        content(padding)
    }
}

/**
 * Holds the values computed in one recomposition of NodeListScreen, which builds a new instance
 * each time, and draws them when called as a composable function of the Scaffold padding.
 */
private class NodeListContent(
    private val queryState: MutableState<String>,
    private val onlyFavoritesState: MutableState<Boolean>,
    private val sortByLatencyState: MutableState<Boolean>,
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
    private val latency: Map<String, Long?>,
    private val favoritesState: MutableState<Set<String>>,
    private val prefs: SharedPreferences,
    private val favoriteKey: String,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        // The Scaffold padding keeps the list clear of the top bar. The 16dp content padding and
        // 10dp gaps are added inside the list.
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header is always the first item, even when the list is unverified or empty.
            item {
                NodeListHeader(
                    queryState = queryState,
                    verified = verified,
                    nodes = nodes,
                    snapshot = snapshot,
                    hint = hint,
                    selection = selection,
                    connectedId = connectedId,
                    onSelect = onSelect,
                    canSelect = canSelect,
                    onProbe = onProbe,
                    visible = visible,
                    probing = probing,
                    onlyFavoritesState = onlyFavoritesState,
                    sortByLatencyState = sortByLatencyState,
                )
            }
            // Covers an unverified list, an empty response and filters that exclude every node
            // alike. The empty state is placed after the header.
            if (visible.isEmpty()) {
                item { NodeListEmptyState(queryState, onlyFavoritesState) }
            }
            // stableId must be unique among visible nodes, because LazyColumn rejects duplicate
            // keys. The keys also keep each card's identity when the latency sort reorders the
            // list.
            items(visible, key = { it.stableId }) { node ->
                Card(Modifier.fillMaxWidth()) {
                    // Every card receives the same favoritesState, prefs and key, so all cards
                    // read and write one shared favourite set.
                    NodeCardContent(
                        node = node,
                        latency = latency,
                        canSelect = canSelect,
                        selection = selection,
                        connectedId = connectedId,
                        onSelect = onSelect,
                        favoritesState = favoritesState,
                        prefs = prefs,
                        favoriteKey = favoriteKey,
                        snapshot = snapshot,
                    )
                }
            }
        }
    }
}
