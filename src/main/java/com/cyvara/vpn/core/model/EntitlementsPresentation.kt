/*
 * Turns an entitlements response into the Chinese text lines and per-source rows that the app
 * displays. Each property recomputes from the wrapped response on every read, so nothing is
 * cached. The companion helpers handle the byte, date and per-source formatting, and they work
 * without an instance. Missing byte counts read as zero, and a missing expiry date reads as a
 * dash.
 */
package com.cyvara.vpn.core.model

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Turns an entitlements response into display lines and per-source rows.
 */
class EntitlementsPresentation(
    private val e: EntitlementsResponse,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Any status outside the four known values, including null, falls through to the final pending
     * label.
     */
    val statusLine: String
        get() = "订阅：" + when (e.subscriptionStatus) {
            "active" -> "有效"
            "expired" -> "已到期"
            "legacy_traffic" -> "历史流量包账户"
            "none" -> "未订阅"
            else -> "待确认"
        }

    /**
     * Only a null or blank timestamp shows the dash; an unparseable timestamp shows its raw text.
     */
    val expiresLine: String
        get() = "到期时间：" + (
            formatInstant(e.subscriptionExpiresAt, zone)
                ?: "—"
        )

    val remainingLine: String
        get() = "剩余流量：" + compactBytes(e.trafficBytesRemaining ?: 0L)

    val splitLine: String
        get() = buildString {
            // A null remaining count in either pool prints as "0 B" rather than hiding that part
            // of the line.
            val sub = compactBytes(e.subscriptionBytesRemaining ?: 0L)
            val addon = compactBytes(e.addonBytesRemaining ?: 0L)
            append("订阅 ")
            append(sub)
            append(" · 补充包 ")
            append(addon)
        }

    val sourceRows: List<EntitlementSourceRow>
        get() {
            // Known sources always appear in this order; unknown ones follow.
            val order = listOf("purchase", "gift_card", "admin_grant")
            val bySource = e.bySource
            // associateBy keeps the last entry when a known source repeats, while the extras below
            // keep every unknown entry, duplicates included.
            val byKey = bySource.associateBy { it.source }
            // A missing known source gets an all-zero total, so the three known rows always appear
            // and read as zero credits.
            val known = order.map { key ->
                byKey[key] ?: EntitlementSourceTotal(source = key)
            }
            val extras = bySource.filter { it.source !in order }
            return (known + extras).map { row ->
                EntitlementSourceRow(
                    label = sourceLabel(row.source),
                    detail = sourceDetail(row),
                )
            }
        }

    companion object {
        /**
         * Every unknown source shares one generic label, so extra rows cannot be told apart by
         * their label.
         */
        fun sourceLabel(source: String): String = when (source) {
            "purchase" -> "购买"
            "gift_card" -> "礼品卡"
            "admin_grant" -> "CyvaRa 赠送"
            else -> "其他"
        }

        fun sourceDetail(t: EntitlementSourceTotal): String {
            // With no credits, days and bytes are dropped even if positive; credits 2, days 30,
            // bytes 0 gives "2 笔 · +30 天".
            if (t.credits <= 0) return "0 笔"
            val parts = mutableListOf("${t.credits} 笔")
            if (t.durationDays > 0) parts.add("+${t.durationDays} 天")
            if (t.trafficBytes > 0) parts.add("+${compactBytes(t.trafficBytes)}")
            return parts.joinToString(" · ")
        }

        fun compactBytes(bytes: Long): String {
            if (bytes <= 0) return "0 B"
            val units = listOf(
                "TiB" to (1L shl 40),
                "GiB" to (1L shl 30),
                "MiB" to (1L shl 20),
                "KiB" to (1L shl 10),
            )
            for ((suffix, scale) in units) {
                // Units run largest first, so the first match is the biggest unit the value
                // reaches: 1536 gives "1.50 KiB", 2048 gives "2 KiB", and 512 falls through to
                // "512 B".
                if (bytes >= scale) {
                    val value = bytes.toDouble() / scale.toDouble()
                    // Exact multiples print without decimals; other values round to two decimals
                    // with a dot, whatever the device locale.
                    val formatted = if (bytes % scale == 0L) {
                        (bytes / scale).toString()
                    } else {
                        String.format(Locale.US, "%.2f", value)
                    }
                    return "$formatted $suffix"
                }
            }
            return "$bytes B"
        }

        /** Returns null for a missing or blank value, and the raw text when it cannot be parsed. */
        fun formatInstant(raw: String?, zone: ZoneId): String? {
            if (raw.isNullOrBlank()) return null
            // The offset form is tried first, then the plain Instant form.
            val instant = runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
                ?: runCatching { Instant.parse(raw) }.getOrNull()
                ?: return raw
            // The output drops seconds and shows the time in the given zone rather than in the
            // timestamp's own offset.
            val pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)
                .withZone(zone)
            return pattern.format(instant)
        }
    }
}
