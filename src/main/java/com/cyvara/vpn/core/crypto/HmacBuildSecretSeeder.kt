/*
 * Copies build-time HMAC secrets into the key-value store on first launch, guarded by the
 * hmac_build_seeded flag, and never replaces a secret that is already non-blank.
 */
package com.cyvara.vpn.core.crypto

import com.cyvara.vpn.core.store.KeyValueStore

/**
 * 首启将内置的 HMAC 密钥写入 [KeyValueStore]（仅写入一次）。
 */
object HmacBuildSecretSeeder {
    private const val SEEDED = "1"

    fun seedFirstLaunch(
        store: KeyValueStore,
        bakedNodesSecret: String,
        bakedPolicySecret: String,
    ) {
        // Once the flag equals "1", later calls do nothing, even if the baked secrets change.
        if (store.get("hmac_build_seeded") == SEEDED) return
        val nodes = bakedNodesSecret.trim()
        val policy = bakedPolicySecret.trim()
        // Returning before the flag is written lets a later launch with non-empty secrets still
        // seed the store.
        if (nodes.isEmpty() && policy.isEmpty()) return

        writeIfBlank(store, "nodes_hmac_secret", nodes)
        writeIfBlank(store, "policy_hmac_secret", policy)
        store.put("hmac_build_seeded", SEEDED)
    }

    private fun writeIfBlank(store: KeyValueStore, key: String, value: String) {
        if (value.isEmpty()) return
        val existing = store.get(key)
        if (!existing.isNullOrBlank()) return
        store.put(key, value)
    }
}
