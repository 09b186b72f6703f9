package com.cyvara.vpn.core.transport

/**
 * 断流恢复。
 * 策略：静默超过 [TransportPlan.STALL_MS] → 先 1 次**就地** restart；仍无 → 回退。
 */
object TransportStall {

    /**
     * @param silentForMs 静默时长；@param alreadyRestarted 是否已做过 1 次就地 restart。
     */
    fun onSilence(silentForMs: Long, alreadyRestarted: Boolean): StallAction {
        if (silentForMs < TransportPlan.STALL_MS) return StallAction.TOLERATE
        return if (alreadyRestarted) StallAction.FALLBACK else StallAction.RESTART
    }

    /** 掉线：handshake 仍新且掉线不超过 1 次则容忍，否则按静默处理。 */
    fun onDrop(handshakeAgeMs: Long, dropsWhileFresh: Int): StallAction {
        // Handshake age stands in for silence. For example, two drops at 60 000 ms still tolerate,
        // since 60 000 is under STALL_MS.
        if (handshakeAgeMs < TransportPlan.STALL_MS && dropsWhileFresh <= 1) return StallAction.TOLERATE
        return onSilence(handshakeAgeMs, dropsWhileFresh > 1)
    }
}
