/*
 * Holds a WireGuard config plan and renders it as one readable summary line.
 */
package com.cyvara.vpn.core.tunnel

/**
 * WireGuard 配置规划（格式化结果 + 决策说明）。
 */
data class WgConfigPlan(
    val mode: DataPlaneMode,
    val wgQuick: String?,
    val missingFields: List<String>,
    val notes: List<String>,
) {
    val summary: String
        get() = buildString {
            when (mode) {
                DataPlaneMode.WIREGUARD -> append("WireGuard userspace（GoBackend）")
                DataPlaneMode.TUN_ONLY -> append("仅建立 TUN（WireGuard peer 配置不完整）")
                DataPlaneMode.NO_OP -> append("NoOp")
            }
            // Missing fields come after the mode label and the notes come after them, with a
            // full-width stop before each part.
            if (missingFields.isNotEmpty()) {
                append("。仍缺：")
                append(missingFields.joinToString("、"))
            }
            notes.forEach { append("。").append(it) }
        }
}
