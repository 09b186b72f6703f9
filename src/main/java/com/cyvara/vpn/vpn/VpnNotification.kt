/*
 * Builds the foreground VPN notification. It first creates the spec's channel at low importance,
 * then builds a notification on that channel with the spec's title, text and ongoing flag.
 */
package com.cyvara.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.cyvara.vpn.R
import com.cyvara.vpn.core.session.VpnNotificationSpec

/** 前台 VPN 通知：在 [VpnNotificationSpec.channelId] 渠道上按 spec 构建。 */
object VpnNotification {
    fun build(context: Context, spec: VpnNotificationSpec): Notification {
        // Creating a channel whose id already exists does not reset its importance, so this can
        // run on every build. If the service lookup gives null, the channel step is skipped and
        // the notification is still built.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                spec.channelId,
                context.getString(R.string.vpn_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        return Notification.Builder(context, spec.channelId)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(spec.title)
            .setContentText(spec.text)
            .setOngoing(spec.ongoing)
            .build()
    }
}
