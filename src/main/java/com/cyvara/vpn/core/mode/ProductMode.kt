package com.cyvara.vpn.core.mode

/**
 * 产品模式：全局代理或智能分流。持久化为 [persistKey]；默认 [GLOBAL]。
 */
enum class ProductMode(val persistKey: String, val labelZh: String) {
    GLOBAL("global", "全局代理"),
    SMART("smart", "智能分流");

    companion object {
        /** A null or unrecognised stored key falls back to GLOBAL. */
        fun fromStorage(raw: String?): ProductMode =
            entries.firstOrNull { it.persistKey == raw } ?: GLOBAL
    }
}
