/*
 * Holds entries in a private map; all three operations synchronize on the instance, so concurrent
 * calls run one at a time.
 */
package com.cyvara.vpn.core.store

/**
 * Plain-memory [KeyValueStore].
 */
class MemoryKeyValueStore : KeyValueStore {
    private val map = mutableMapOf<String, String>()

    @Synchronized
    override fun get(key: String): String? = map[key]

    @Synchronized
    override fun put(key: String, value: String?) {
        // A null value deletes the key instead of storing it.
        if (value == null) map.remove(key) else map[key] = value
    }

    @Synchronized
    override fun clear() {
        map.clear()
    }
}
