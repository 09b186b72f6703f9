/*
 * Filters and ranks nodes for listing and picks one suggested node, working only from the lists
 * passed in.
 */
package com.cyvara.vpn.core.model

object NodeCatalog {
    /**
     * A blank query matches every node; results list online nodes first, then favorites, then by
     * country, name and id.
     */
    fun search(
        nodes: List<Node>,
        query: String,
        favorites: Set<String> = emptySet(),
        onlyFavorites: Boolean = false,
    ): List<Node> = nodes.filter { node ->
        (!onlyFavorites || node.stableId in favorites) &&
            listOf(node.displayName, node.locationLine).any { it.contains(query.trim(), ignoreCase = true) }
    }.sortedWith(
        compareBy<Node> { !it.isOnline }
            .thenBy { it.stableId !in favorites }
            .thenBy { it.country.orEmpty() }
            .thenBy { it.displayName }
            .thenBy { it.stableId },
    )

    /**
     * Loads that are null, non-finite or outside 0..1, such as 1.5, rank last; returns null when
     * no node is online.
     */
    fun recommended(nodes: List<Node>): Node? =
        nodes.filter { it.isOnline }.minWithOrNull(
            compareBy<Node> { it.load?.takeIf { load -> load.isFinite() && load in 0.0..1.0 } ?: Double.MAX_VALUE }
                .thenBy { it.stableId },
        )
}
