/*
 * Holds the timing thresholds and the pure decisions built on them: how long and how many times
 * each transport kind is dialled, whether a first dial may be retried in place, and in what order
 * kinds are tried. order first builds a base sequence from the strategy and the offered kinds,
 * then moves a recently remembered kind to the front. retryOnFreshSession combines the attempt
 * number with freshSession. No member reads a clock or storage; callers pass in times and flags.
 */
package com.cyvara.vpn.core.transport

/**
 * 传输规划（纯函数 + 阈值；平台无关）。
 *
 * 负责：选定尝试顺序、首拨预算、重试判定。阈值集中于此。
 */
object TransportPlan {

    // 首拨/会话阈值
    const val REALITY_HANDSHAKE_BUDGET_MS = 10_000L
    const val HYSTERIA2_HANDSHAKE_BUDGET_MS = 15_000L
    const val HYSTERIA2_ATTEMPTS = 2
    const val FRESH_CREDENTIALS_MS = 20_000L
    /**
     * Equals 180,000 ms; TransportStall compares silence and handshake age against it.
     */
    const val STALL_MS = 3 * 60_000L          // 静默超过此时长判失效
    /**
     * Equals 21,600,000 ms, the window in which order still promotes the remembered kind.
     */
    const val MEMORY_TTL_MS = 6 * 60 * 60_000L // 记住上次可用的 TTL：6h

    /** 每种 transport 的首拨预算。 */
    fun handshakeBudgetMs(kind: TransportKind): Long = when (kind) {
        TransportKind.HYSTERIA2 -> HYSTERIA2_HANDSHAKE_BUDGET_MS
        // WireGuard shares the REALITY budget of 10,000 ms.
        TransportKind.REALITY, TransportKind.WIREGUARD -> REALITY_HANDSHAKE_BUDGET_MS
    }

    /** 每种 transport 的拨号次数。 */
    fun handshakeAttempts(kind: TransportKind): Int = when (kind) {
        TransportKind.REALITY -> 1
        TransportKind.HYSTERIA2 -> HYSTERIA2_ATTEMPTS
        TransportKind.WIREGUARD -> 1
    }

    /**
     * 当前 session 是否仍"新鲜"——决定能否安全重试。
     * serverReady == false 即视为新鲜；否则看凭据签发年龄。
     */
    fun freshSession(credentialsAgeMs: Long, serverReady: Boolean?): Boolean {
        // Only an explicit false short-circuits; null falls through to the age check.
        if (serverReady == false) return true
        // Half-open range: 19,999 ms is fresh, while 20,000 ms and any negative age are not.
        return credentialsAgeMs in 0 until FRESH_CREDENTIALS_MS
    }

    /** 就地重试：仅 REALITY 首次拨号在新鲜 session 内允许。 */
    fun retryOnFreshSession(
        kind: TransportKind,
        attempt: Int,
        credentialsAgeMs: Long,
        serverReady: Boolean?,
    ): Boolean =
        kind == TransportKind.REALITY && attempt == 1 &&
            freshSession(credentialsAgeMs, serverReady)

    /** 由可用候选生成默认尝试序列。 */
    private fun defaultOrder(available: List<TransportKind>, clockKnownWrong: Boolean): List<TransportKind> {
        val out = mutableListOf<TransportKind>()
        // 1) REALITY：时钟已知错误时跳过
        if (TransportKind.REALITY in available && !clockKnownWrong) out += TransportKind.REALITY
        // 2) HYSTERIA2
        if (TransportKind.HYSTERIA2 in available) out += TransportKind.HYSTERIA2
        // 3) WIREGUARD 是兜底尾
        out += TransportKind.WIREGUARD
        return out
    }

    /**
     * 由连接策略 + 当前可用候选生成尝试序列。
     *
     * 单协议策略（REALITY / HY2）只尝试该协议，不可用时退回 WireGuard；
     * AUTO 按 [defaultOrder]。TTL 内记住的上次可用协议若在序列中，则**提到队首**
     * （其余顺序不变）。
     *
     * 纯函数，不取时钟/不读存储；调用方注入
     * [remembered]/[rememberedAtMs]/[nowMs]。
     */
    fun order(
        offered: List<NodeTransport>,
        mode: TransportMode,
        remembered: TransportKind?,
        rememberedAtMs: Long?,
        nowMs: Long,
        clockKnownWrong: Boolean,
    ): List<TransportKind> {
        // Repeated offers of one kind collapse, so each kind appears once.
        val available = offered.map { it.kind }.distinct()
        val base = when (mode) {
            // 单协议策略：只此一种（REALITY / HY2 要求 offer 提供该 kind，否则退回 WG 兜底）
            TransportMode.WIREGUARD -> return listOf(TransportKind.WIREGUARD)
            TransportMode.REALITY ->
                if (TransportKind.REALITY in available && !clockKnownWrong) {
                    listOf(TransportKind.REALITY)
                } else {
                    listOf(TransportKind.WIREGUARD)
                }
            TransportMode.HYSTERIA2 ->
                if (TransportKind.HYSTERIA2 in available) {
                    listOf(TransportKind.HYSTERIA2)
                } else {
                    listOf(TransportKind.WIREGUARD)
                }
            TransportMode.AUTO -> defaultOrder(available, clockKnownWrong)
        }
        // TTL 内上次可用记忆：提到队首（其余保留，自然回退）
        return if (remembered != null && rememberedAtMs != null &&
            nowMs - rememberedAtMs < MEMORY_TTL_MS && remembered in base
        ) {
            listOf(remembered) + base.filter { it != remembered }
        } else {
            base
        }
    }
}
