/*
 * Schedules update checks through WorkManager as two unique works, a one-time startup check and a
 * periodic check, both running UpdateCheckWorker only while a network is connected. That worker
 * calls ensurePeriodic after each run and sets replace only when the interval changed during the
 * check, so an unchanged period keeps its existing schedule.
 */
package com.cyvara.vpn.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cyvara.vpn.core.update.UpdateWorkPlan
import java.util.concurrent.TimeUnit

object UpdateScheduler {
    /**
     * Unique work names keep at most one request of each kind queued, and the KEEP policy makes a
     * repeated call a no-op while a request is still queued.
     */
    private const val PeriodicWork = "cyvara-update-periodic"
    private const val StartupWork = "cyvara-update-startup"

    /** Разовая проверка при запуске. [replace] — заменить уже поставленную задачу. */
    fun enqueueStartup(context: Context, replace: Boolean = false) {
        val request = OneTimeWorkRequest.Builder(UpdateCheckWorker::class.java)
            .setConstraints(connected())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            StartupWork,
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Периодическая проверка с шагом [intervalSeconds]. Период и flex берутся из
     * [UpdateWorkPlan.periodSeconds] и [UpdateWorkPlan.flexSeconds]. При [replace]
     * (`UPDATE`) уже запланированная задача получает новый период, иначе (`KEEP`)
     * остаётся как есть.
     */
    fun ensurePeriodic(context: Context, intervalSeconds: Long, replace: Boolean) {
        // Both period and flex come from the same requested interval, so UPDATE changes them
        // together.
        val interval = UpdateWorkPlan.periodSeconds(intervalSeconds)
        val flex = UpdateWorkPlan.flexSeconds(intervalSeconds)
        val request = PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, interval, TimeUnit.SECONDS, flex, TimeUnit.SECONDS)
            .setConstraints(connected())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PeriodicWork,
            if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private fun connected(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
}
