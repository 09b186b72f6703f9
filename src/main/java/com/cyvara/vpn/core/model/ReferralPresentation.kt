/*
 * Turns a ReferralMe summary into the display text for the invite screen, in Chinese or English.
 * The language is chosen once, from the Locale passed to the constructor. Each property is rebuilt
 * from the summary on every read and holds no cached text. Byte amounts go through formatBytes,
 * while counts, points and day numbers are printed as they are. The companion functions supply the
 * loading and failure texts, which are needed before any summary exists.
 */
package com.cyvara.vpn.core.model

import com.cyvara.vpn.core.util.formatBytes
import java.util.Locale

class ReferralPresentation(private val summary: ReferralMe, locale: Locale) {
    /**
     * Any language code starting with "zh", whatever its case or region, selects Chinese; every
     * other language falls back to English. The choice is fixed for this instance, so a locale
     * change needs a new instance.
     */
    private val zh = locale.language.lowercase(Locale.ROOT).startsWith("zh")

    val title: String get() = if (zh) "邀请好友" else "Invite friends"
    val readOnlyHint: String
        get() = if (zh) "只能查看。邀请关系不能在这里修改。" else "View only. This screen cannot change invites."
    val verifyHint: String
        get() = if (zh) "邮箱尚未验证。奖励需要先完成邮箱验证。" else "Email is not verified. Rewards require a verified email."
    val linkLabel: String get() = if (zh) "邀请链接" else "Invite link"
    val copy: String get() = if (zh) "复制" else "Copy"
    val share: String get() = if (zh) "分享" else "Share"
    val copied: String get() = if (zh) "邀请信息已复制" else "Invite details copied"
    /**
     * Null when the code is empty after trimming, so the caller can omit the line; for example, "
     * AB12 " gives "Code AB12".
     */
    val codeLine: String?
        get() = summary.code.trim().takeIf { it.isNotEmpty() }?.let { code ->
            if (zh) "邀请码 $code" else "Code $code"
        }
    val invitedLine: String get() = if (zh) "已邀请 ${summary.stats.invited} 人" else "Invited ${summary.stats.invited}"
    val verifiedLine: String get() = if (zh) "已验证 ${summary.stats.verified} 人" else "Verified ${summary.stats.verified}"
    val creditedLine: String
        get() { val value = formatBytes(summary.stats.creditedBytes); return if (zh) "已到账流量 $value" else "Credited traffic $value" }
    val pendingLine: String
        get() { val value = formatBytes(summary.stats.pendingBytes); return if (zh) "待到账流量 $value" else "Pending traffic $value" }
    val pointsLine: String get() = if (zh) "积分余额 ${summary.points.balance}" else "Points balance ${summary.points.balance}"
    val expiringLine: String
        get() {
            val expire = summary.points.expiring30d
            // A null or blank next-expiry value becomes empty, which drops the bracketed date from
            // either language's text.
            val day = summary.points.nextExpiry?.trim().orEmpty()
            return if (zh) {
                if (day.isEmpty()) "30 天内将到期 $expire" else "30 天内将到期 $expire（$day）"
            } else {
                if (day.isEmpty()) "Expiring within 30 days $expire" else "Expiring within 30 days $expire ($day)"
            }
        }
    val rulesLine: String
        get() {
            // Traffic amounts are formatted, but the day counts are inserted unchanged.
            val referrerTraffic = formatBytes(summary.rules.signupReferrerBytes)
            val refereeTraffic = formatBytes(summary.rules.signupRefereeBytes)
            val referrerDays = summary.rules.signupReferrerDays
            val refereeDays = summary.rules.signupRefereeDays
            return if (zh) {
                "注册奖励：邀请人 $referrerTraffic / $referrerDays 天，好友 $refereeTraffic / $refereeDays 天"
            } else {
                "Signup reward: $referrerTraffic / $referrerDays days for you, $refereeTraffic / $refereeDays days for a friend"
            }
        }

    /**
     * These apply the same "zh" prefix test as the instance, because no summary is available yet.
     */
    companion object {
        fun loading(locale: Locale): String =
            if (locale.language.lowercase(Locale.ROOT).startsWith("zh")) "正在读取邀请信息" else "Loading invite details"
        fun unavailable(locale: Locale): String =
            if (locale.language.lowercase(Locale.ROOT).startsWith("zh")) "邀请信息暂时无法加载" else "Invite details are unavailable"
    }
}
