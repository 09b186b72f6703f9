/*
 * Shows the one text row for an empty node list, using the shared search text and favorites flag
 * to tell "nothing available" apart from "filters matched nothing". The top-level wrapper builds
 * the class and runs its Content in the item scope.
 */
package com.cyvara.vpn.ui.nodes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NodeListEmptyContent(
    private val queryState: MutableState<String>,
    private val onlyFavoritesState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A blank query (spaces only counts as blank) with the favorites filter off means
        // filtering can't explain the empty list, so the refresh-later message is shown. Otherwise
        // the message suggests clearing filters.
        Text(
            if (queryState.value.isBlank() && !onlyFavoritesState.value) {
                "当前没有可选节点，请稍后刷新"
            } else {
                "没有匹配的节点，尝试清除筛选"
            },
        )
    }
}

/** The empty-state item as NodeListContent calls it. */
@Composable
internal fun LazyItemScope.NodeListEmptyState(
    queryState: MutableState<String>,
    onlyFavoritesState: MutableState<Boolean>,
) = with(NodeListEmptyContent(queryState, onlyFavoritesState)) { Content() }
