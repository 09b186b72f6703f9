/*
 * Holds the user-facing texts for an unconfigured HMAC secret; the verifier returns the node-list
 * one with MISSING_SECRET.
 */
package com.cyvara.vpn.core.crypto

/** 用户可见文案。 */
internal object HmacUserMessages {
    const val MISSING_NODE_LIST_SECRET =
        "未配置节点列表 HMAC 密钥（NODE_LIST_HMAC_SECRET 或 NODES_HMAC_SECRET）。" +
            "请打开设置 → HMAC 填写与服务器相同的密钥。未配置时已拒绝使用节点列表。"
    const val MISSING_POLICY_SECRET =
        "未配置路由策略 HMAC 密钥（ROUTING_POLICY_HMAC_SECRET 或 POLICY_HMAC_SECRET，" +
            "未单独配置时与节点列表密钥相同）。请打开设置 → HMAC 填写与服务器相同的密钥。" +
            "未配置时已拒绝使用服务端策略。"
}
