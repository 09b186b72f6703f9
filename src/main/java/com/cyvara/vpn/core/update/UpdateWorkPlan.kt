package com.cyvara.vpn.core.update

// android updater WorkManager schedule names and cadence.
object UpdateWorkPlan {
    const val STARTUP_NAME = "cyvara-update-startup"
    const val PERIODIC_NAME = "cyvara-update-periodic"

    // WorkManager enforces a 15 min minimum periodic interval
    const val MIN_PERIODIC_SECONDS = 900L

    // requested period clamped up to the WorkManager minimum
    fun periodSeconds(intervalSeconds: Long): Long = intervalSeconds.coerceAtLeast(MIN_PERIODIC_SECONDS)

    // flex: a tenth of the period, at least 300 s, always below the period
    fun flexSeconds(intervalSeconds: Long): Long {
        val period = periodSeconds(intervalSeconds)
        return (period / 10).coerceAtLeast(1).coerceAtLeast(MIN_PERIODIC_SECONDS / 3).coerceAtMost(period - 1)
    }
}
