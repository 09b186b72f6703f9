/*
 * Pure function turning a check interval and a random draw into a jittered delay.
 */
package com.cyvara.vpn.core.update

// 周期调度纯函数:interval×[0.9,1.1) 抖动
object UpdateSchedule {
    // 默认 6h = 21600 秒
    const val DEFAULT_INTERVAL_SECONDS = 21600L
    /** 周期(interval×[0.9,1.1))+ unitRandom∈[0,1] → 毫秒 */
    fun delayMs(intervalSeconds: Long, unitRandom: Double): Long {
        val jitter = 0.9 + unitRandom.coerceIn(0.0, 0.999999) * 0.2   // [0.9,1.1)
        // Intervals below 1 second count as 1; e.g. 21600 with unitRandom 0.5 gives jitter 1.0, so
        // 21,600,000 ms.
        return (intervalSeconds.coerceAtLeast(1L) * 1000.0 * jitter).toLong()
    }
}
