/*
 * Turns cumulative engine byte counters into deltas against the last committed sample, in two
 * phases. prepare computes a delta and stages the sample, commit makes it the new base, and
 * abandon drops it. next does both at once. All methods lock on the instance.
 */
package com.cyvara.vpn.core.tunnel

/** 将引擎侧累计字节换成相对上次提交值的增量；累计值回落时从 0 重新计 */
class IncrementalByteReporter {
    private var committedUp = 0L
    private var committedDown = 0L
    private var preparedUp = 0L
    private var preparedDown = 0L
    private var hasPrepared = false

    @Synchronized
    fun next(cumulative: TrafficSnapshot): TrafficSnapshot {
        val snapshot = prepare(cumulative)
        commit()
        return snapshot
    }

    /** 计算增量并暂存本次采样，commit 后才成为下一次的基准 */
    @Synchronized
    fun prepare(cumulative: TrafficSnapshot): TrafficSnapshot {
        // A counter below its base means counting restarted; e.g. committed 500, cumulative 120
        // gives delta 120, not -380.
        val baseUp = if (cumulative.bytesUp < committedUp) 0L else committedUp
        val baseDown = if (cumulative.bytesDown < committedDown) 0L else committedDown
        val delta = TrafficSnapshot(
            bytesUp = (cumulative.bytesUp - baseUp).coerceAtLeast(0L),
            bytesDown = (cumulative.bytesDown - baseDown).coerceAtLeast(0L),
        )
        preparedUp = cumulative.bytesUp.coerceAtLeast(0L)
        preparedDown = cumulative.bytesDown.coerceAtLeast(0L)
        hasPrepared = true
        return delta
    }

    @Synchronized
    fun commit() {
        // Without a staged sample the old base stays, so a second commit does nothing.
        if (!hasPrepared) return
        committedUp = preparedUp
        committedDown = preparedDown
        hasPrepared = false
    }

    /** 丢弃已准备但未提交的采样 */
    @Synchronized
    fun abandon() {
        hasPrepared = false
    }

    @Synchronized
    fun reset() {
        committedUp = 0L
        committedDown = 0L
        preparedUp = 0L
        preparedDown = 0L
        hasPrepared = false
    }
}
