package com.cyvara.vpn.core.transport

/**
 * Решение о памяти транспорта после успешного подключения.
 *
 * Ранг: REALITY → HYSTERIA2 → WIREGUARD. Неудачи на транспортах с рангом выше
 * победителя считаются со-неудачами сети.
 */
object TransportMemoryPolicy {

    const val REMEMBER_AFTER_MISSES = 2

    fun rank(kind: TransportKind): Int = when (kind) {
        TransportKind.REALITY -> 0
        TransportKind.HYSTERIA2 -> 1
        TransportKind.WIREGUARD -> 2
    }

    /**
     * [winner] — победный транспорт. [failures] — реально наблюдённые неудачи ДО победы.
     * [priorMisses] — текущий счётчик со-неудач сети.
     */
    fun onSuccess(
        winner: TransportKind,
        failures: List<TransportAttemptFailure>,
        priorMisses: Int,
    ): MemoryDecision {
        // Only failures ranked above the winner count. A HYSTERIA2 win counts REALITY failures
        // only.
        val threats = failures.filter { rank(it.kind) < rank(winner) }

        if (threats.isEmpty()) {
            // Нет неудач выше победителя: чистый успех REALITY сбрасывает память,
            // иначе память и счётчик не меняются.
            return if (rank(winner) == 0) MemoryDecision(MemoryAction.FORGET, 0)
            else MemoryDecision(MemoryAction.KEEP, priorMisses)
        }

        // A negative prior count is treated as 0. With prior 0 and one threat, n is 1, so FORGET
        // keeps 1. The next such event gives 2 and REMEMBER.
        val n = priorMisses.coerceAtLeast(0) + threats.size

        // Все неудачи — в свежей сессии и порог не достигнут: память сбрасывается,
        // счётчик со-неудач копится.
        if (threats.all { it.freshSession } && n < REMEMBER_AFTER_MISSES) {
            return MemoryDecision(MemoryAction.FORGET, n)
        }

        // Reached when a threat came from a non-fresh session or the threshold is met. The counter
        // resets to 0.
        return MemoryDecision(MemoryAction.REMEMBER, 0)
    }
}
