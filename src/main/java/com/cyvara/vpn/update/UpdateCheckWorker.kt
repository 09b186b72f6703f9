package com.cyvara.vpn.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.cyvara.vpn.VpnApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фоновая проверка обновлений. После проверки заново планирует периодическую
 * задачу с текущим интервалом.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // If the application is not VpnApp there is nothing to check; success keeps WorkManager
        // from retrying.
        val app = applicationContext as? VpnApp ?: return Result.success()
        val updates = app.container.updates
        // Read before the check because the check can change the interval; it is compared with the
        // value read afterwards.
        val previous = updates.intervalSeconds()
        withContext(Dispatchers.IO) {
            runCatching { updates.check() } // ошибки фоновой проверки игнорируются
        }
        // Если интервал изменился во время проверки, периодика переопланируется (UPDATE)
        // с новым интервалом.
        val current = updates.intervalSeconds()
        UpdateScheduler.ensurePeriodic(applicationContext, current, replace = current != previous)
        return Result.success()
    }
}
