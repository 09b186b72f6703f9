/*
 * Names the property keys that may hold each HMAC secret and picks the first usable one in a fixed
 * search order.
 */
package com.cyvara.vpn.core.crypto

/**
 * HMAC 密钥的属性键名。
 */
internal object HmacLocalProperty {
    const val NODE_LIST_CANONICAL = "NODE_LIST_HMAC_SECRET"
    const val POLICY_ALIAS = "POLICY_HMAC_SECRET"
    const val ROUTING_POLICY_CANONICAL = "ROUTING_POLICY_HMAC_SECRET"
    const val NODES_ALIAS = "NODES_HMAC_SECRET"

    /** 节点列表：别名优先，再查规范键名 */
    val nodesKeys = listOf(NODES_ALIAS, NODE_LIST_CANONICAL)

    /** 路由策略：别名优先，再查规范键名 */
    val policyKeys = listOf(POLICY_ALIAS, ROUTING_POLICY_CANONICAL)

    /**
     * Returns the first trimmed non-empty value in list order, or an empty string if none is
     * found; e.g. a whitespace-only NODES_HMAC_SECRET falls through to NODE_LIST_HMAC_SECRET.
     */
    fun resolve(lookup: (String) -> String?, keys: List<String>): String {
        for (key in keys) {
            val value = lookup(key)?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return ""
    }
}
