package com.cyvara.vpn.core.transport

import com.cyvara.vpn.core.store.KeyValueStore

/**
 * Память транспорта per network: ключ `transport_pref:<network>` хранит
 * "<транспорт>:<epoch_ms фиксации>", ключ `transport_miss:<network>` — счётчик со-неудач.
 */
class TransportMemory(private val store: KeyValueStore) {

    /**
     * Счётчик подтверждённых со-неудач за сеть: "<misses>:<epoch_ms последней>".
     * Записи старше 6ч (или из будущего) не учитываются.
     */
    fun misses(network: String, nowMs: Long): Int {
        val raw = store.get(missKey(network)) ?: return 0
        // Any unparsable part of "<count>:<epoch_ms>" reads as zero misses.
        val misses = raw.substringBefore(':').toIntOrNull() ?: return 0
        val at = raw.substringAfter(':').toLongOrNull() ?: return 0
        // A timestamp in the future gives a negative age and counts as 0. Stored at 1_000 and read
        // at 21_601_000, the age is exactly 6h, so the result is 0.
        val age = nowMs - at
        // 6 часов в миллисекундах
        return if (age in 0 until TransportPlan.MEMORY_TTL_MS) misses else 0
    }

    fun setMisses(network: String, count: Int, nowMs: Long) {
        // A count of zero or below deletes the key instead of storing "0:…".
        store.put(missKey(network), if (count <= 0) null else "$count:$nowMs")
    }

    /** Исполняет решение [TransportMemoryPolicy.onSuccess] над pref и счётчиком miss'ов сети. */
    fun apply(network: String, winner: TransportKind, decision: MemoryDecision, nowMs: Long) {
        when (decision.action) {
            MemoryAction.REMEMBER -> remember(network, winner, nowMs)
            MemoryAction.FORGET -> clear(network)
            MemoryAction.KEEP -> Unit
        }
        // Always written, even on KEEP, which refreshes the timestamp and restarts the 6h window.
        setMisses(network, decision.misses, nowMs)
    }

    fun remember(network: String, kind: TransportKind, nowMs: Long) {
        store.put(key(network), "${kind.name}:$nowMs")
    }

    fun clear(network: String) {
        store.put(key(network), null)
    }

    /** Сохранённый транспорт сети и время его фиксации. */
    fun recall(network: String): Pair<TransportKind, Long>? {
        val raw = store.get(key(network)) ?: return null
        val name = raw.substringBefore(':')
        val at = raw.substringAfter(':').toLongOrNull() ?: return null
        // An unknown enum name reads as no preference instead of throwing.
        val kind = runCatching { TransportKind.valueOf(name) }.getOrNull() ?: return null
        return kind to at
    }

    /**
     * Blank network names share the "unknown" key.
     */
    private fun key(network: String): String = "transport_pref:${network.trim().ifBlank { "unknown" }}"
    private fun missKey(network: String): String = "transport_miss:${network.trim().ifBlank { "unknown" }}"
}
