package com.cyvara.vpn.core.identity

import com.cyvara.vpn.core.store.KeyValueStore

/**
 * 设备绑定凭证：连接响应签发，随后的每次连接请求带回。
 */
object DeviceCredentials {
    fun load(store: KeyValueStore): String? =
        store.get(KeyValueStore.KEY_DEVICE_CREDENTIAL)?.takeIf { it.isNotBlank() }

    /** A response without a credential keeps the stored one. */
    fun remember(store: KeyValueStore, credential: String?) {
        if (!credential.isNullOrBlank()) store.put(KeyValueStore.KEY_DEVICE_CREDENTIAL, credential)
    }
}
