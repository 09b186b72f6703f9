package com.cyvara.vpn

import com.cyvara.vpn.update.UpdateScheduler

// Schedules the update work only once per app process.
internal suspend fun startupUpdateCheck(container: AppContainer, activity: MainActivity) {
    if (container.updateStartupQueued) return
    // The flag is set before scheduling, so a failed schedule is never retried.
    container.updateStartupQueued = true
    UpdateScheduler.ensurePeriodic(activity, container.updates.intervalSeconds(), replace = false)
    UpdateScheduler.enqueueStartup(activity)
}
