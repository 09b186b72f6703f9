package com.cyvara.vpn.core.session

/** The pure inputs for the foreground VPN notification, kept free of any
 *  android.app / Context.
 *
 *  [title] is the app name; [text] is the session-derived detail line. */
data class VpnNotificationSpec(
    val title: String,
    val text: String,
    val ongoing: Boolean = true,
    val channelId: String = DEFAULT_CHANNEL_ID,
) {
    companion object {
        /**
         * Notification channel settings on Android are keyed by this id. Renaming it creates a
         * separate channel.
         */
        const val DEFAULT_CHANNEL_ID: String = "cyvara_vpn_tunnel"
        const val DEFAULT_TITLE: String = "CyvaRa"

        /**
         * The default text applies when the caller has no session detail.
         */
        fun whileUp(text: String = "隧道运行中"): VpnNotificationSpec =
            VpnNotificationSpec(
                title = DEFAULT_TITLE,
                text = text,
                ongoing = true,
            )

        /**
         * The attempt number is printed exactly as given, with no lower bound.
         */
        fun reconnecting(attempt: Int): VpnNotificationSpec =
            VpnNotificationSpec(
                title = DEFAULT_TITLE,
                text = "正在重连（第 $attempt 次）",
                ongoing = true,
            )
    }
}
