/*
 * Holds the values sent as client identification headers on every API request. The channel is a
 * function, so it is re-read each time headers are built.
 */
package com.cyvara.vpn.core.api

internal data class ClientIdentity(
    val platform: String = PLATFORM_ANDROID_APK,
    val version: String,
    val channel: () -> String = { CHANNEL_STABLE },
    /** Android versionCode。0 = 未知。 */
    val build: Long = 0L,
) {
    /**
     * 发版通道：stable / beta。
     * 取值失败或非 beta 时一律按 stable 处理。
     */
    fun normalizedChannel(): String {
        // A throwing supplier gives "", so stable. " Beta " gives beta.
        val provided = runCatching { channel().trim().lowercase() }.getOrDefault("")
        return if (provided == "beta") "beta" else CHANNEL_STABLE
    }

    companion object {
        const val HEADER_PLATFORM = "X-CyvaRa-Platform"
        const val HEADER_VERSION = "X-CyvaRa-Version"
        const val HEADER_CHANNEL = "X-CyvaRa-Channel"
        /** Android versionCode。 */
        const val HEADER_BUILD = "X-CyvaRa-Build"
        const val PLATFORM_ANDROID_APK = "android-apk"
        const val CHANNEL_STABLE = "stable"
    }
}
