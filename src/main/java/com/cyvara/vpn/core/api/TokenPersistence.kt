package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.model.TokenResponse
import com.cyvara.vpn.core.store.KeyValueStore

/**
 * token 持久化策略的纯函数核心：负责写入 / 清除 access 与 refresh 元数据，
 * 并根据已保存的时间戳判定 access / refresh 是否到期。
 */
public object TokenPersistence {
    /** access 提前刷新量上限：60s（实际取值不超过 expiresIn 的一半）。 */
    public const val ACCESS_REFRESH_LEAD_MS: Long = 60_000L

    /** 刷新重试时间预算：30s。 */
    public const val RETRY_WINDOW_MS: Long = 30_000L

    /** 服务端 refresh 滑动有效期：30 天。 */
    public const val SERVER_REFRESH_SLIDING_SECONDS: Long = 30L * 24 * 3600

    /** 服务端 refresh 绝对上限：180 天。 */
    public const val SERVER_REFRESH_HARD_CAP_SECONDS: Long = 180L * 24 * 3600

    /**
     * 持久化一次 token 响应（登录 / refresh 响应）。
     *
     * - 有 refresh：写入 refresh 及其有效期、保存时间。
     * - 缺 refresh：丢弃本地 refresh 元数据，除非 `keepRefreshIfAbsent=true`（沿用旧 refresh）。
     */
    public fun save(
        store: KeyValueStore,
        token: TokenResponse,
        nowMs: Long,
        keepRefreshIfAbsent: Boolean,
    ) {
        // A blank refresh token counts as absent, so an empty string never overwrites a stored
        // one.
        val refresh = token.refreshToken?.takeIf(String::isNotBlank)
        if (refresh != null) {
            store.put("refresh_token", refresh)
            // A null refreshExpiresIn removes the stored lifetime, and refreshExpired then reports
            // the refresh as not expired.
            store.put("refresh_expires_in", token.refreshExpiresIn?.toString())
            store.put("refresh_saved_at_epoch", nowMs.toString())
        } else if (!keepRefreshIfAbsent) {
            // 响应未签发 refresh → 旧 refresh 元数据一律废弃。
            clearRefresh(store)
        }
        // The access fields are always overwritten, nulls included, so no stale expires_in or
        // token_type survives. A null token_type later falls back to "Bearer".
        store.put("access_token", token.accessToken)
        store.put("token_type", token.tokenType)
        store.put("expires_in", token.expiresIn?.toString())
        // This is the same nowMs as refresh_saved_at_epoch, so both lifetimes count from one
        // instant.
        store.put("token_saved_at_epoch", nowMs.toString())
    }

    /** 整体清空会话（access 与 refresh 元数据）。 */
    public fun clear(store: KeyValueStore) {
        store.put("access_token", null)
        store.put("token_type", null)
        store.put("expires_in", null)
        store.put("token_saved_at_epoch", null)
        clearRefresh(store)
    }

    /** 仅清 refresh 三元组（保留 access）。 */
    public fun clearRefresh(store: KeyValueStore) {
        store.put("refresh_token", null)
        store.put("refresh_expires_in", null)
        store.put("refresh_saved_at_epoch", null)
    }

    /** 由已保存的 access + token_type 构造 `Authorization` 头值（缺省补 "Bearer"）。 */
    public fun authorization(store: KeyValueStore): String {
        // error() throws IllegalStateException when no access token is stored, so call this only
        // after a successful save.
        val access = store.get("access_token")?.takeIf(String::isNotBlank)
            ?: error("access token missing after persist")
        val type = store.get("token_type")?.takeIf(String::isNotBlank) ?: "Bearer"
        return "$type $access"
    }

    /** 刷新提前量：正常 60s，但不超过 expiresIn 一半；expiresIn≤0 → 0。 */
    public fun leadMs(expiresInSec: Long): Long {
        // Example: 3600 s gives 60_000 ms and 90 s gives 45_000 ms (half of 90_000). Zero or a
        // negative value gives 0.
        val ttlMs = expiresInSec * 1000
        if (ttlMs <= 0) return 0L
        return ACCESS_REFRESH_LEAD_MS.coerceAtMost(ttlMs / 2)
    }

    /** access 的 expiresIn 是否已到期（缺元数据或 expiresIn≤0 视为未过期）。 */
    public fun accessExpired(store: KeyValueStore, nowMs: Long): Boolean {
        // A missing, non-numeric or non-positive expires_in never counts as expired, so such an
        // access token stays in use until the server rejects it.
        val expiresIn = store.get("expires_in")?.toLongOrNull() ?: return false
        if (expiresIn <= 0) return false
        val savedAt = store.get("token_saved_at_epoch")?.toLongOrNull() ?: return false
        return nowMs >= savedAt + expiresIn * 1000
    }

    /** 有 refresh 时，access 是否进入提前刷新窗口，决定是否需要换发新 token。 */
    public fun accessDue(store: KeyValueStore, nowMs: Long): Boolean {
        // Without a refresh token nothing can be exchanged, so the access is never due.
        if (store.get("refresh_token").isNullOrBlank()) return false
        val expiresIn = store.get("expires_in")?.toLongOrNull() ?: return false
        if (expiresIn <= 0) return false
        val savedAt = store.get("token_saved_at_epoch")?.toLongOrNull() ?: return false
        // Example: saved at 0 with expires_in 3600, it becomes due from 3_540_000 ms, one lead
        // before 3_600_000.
        return nowMs >= savedAt + expiresIn * 1000 - leadMs(expiresIn)
    }

    /**
     * refresh 是否已按 refresh_expires_in 到期：refresh_expires_in≤0 视为已过期；
     * 无 refresh 或缺元数据视为未过期。
     */
    public fun refreshExpired(store: KeyValueStore, nowMs: Long): Boolean {
        if (store.get("refresh_token").isNullOrBlank()) return false
        val expiresIn = store.get("refresh_expires_in")?.toLongOrNull() ?: return false
        // Unlike access, a non-positive refresh lifetime means already expired.
        if (expiresIn <= 0) return true
        val savedAt = store.get("refresh_saved_at_epoch")?.toLongOrNull() ?: return false
        return nowMs >= savedAt + expiresIn * 1000
    }
}
