/*
 * Lists the connection strategies with the key each is stored under and two display labels, and
 * restores a strategy from storage.
 */
package com.cyvara.vpn.core.transport

/**
 * 连接策略。
 *
 * 持久化为首选 transport key；默认 [AUTO]（回退链）。提供 REALITY /
 * Hysteria2 / WireGuard 三个"仅此一种"档位。
 */
enum class TransportMode(val persistKey: String, val labelZh: String, val labelEn: String) {
    AUTO("auto", "自动", "Auto"),
    REALITY("reality", "仅 REALITY", "REALITY only"),
    HYSTERIA2("hysteria2", "仅 Hysteria2", "Hysteria2 only"),
    WIREGUARD("wireguard", "仅 WireGuard", "WireGuard only");

    companion object {
        /**
         * Null or any unmatched key, such as one in a different case, falls back to AUTO.
         */
        fun fromStorage(raw: String?): TransportMode =
            entries.firstOrNull { it.persistKey == raw } ?: AUTO
    }
}
