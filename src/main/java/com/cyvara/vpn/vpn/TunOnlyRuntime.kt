/*
 * Holds process-wide TUN-only tunnel state. Only this object's own methods change its volatile
 * flags and error text, while any caller may add to the atomic byte counters directly. markStarted
 * clears the last error, and markFailed records one, falling back to the exception's class name
 * when it has no message. reset returns every field, counters included, to false, null or zero.
 */
package com.cyvara.vpn.vpn

import java.util.concurrent.atomic.AtomicLong

/**
 * TUN-only 接口的运行状态：WgVpnService 写入，WireGuardTunnelEngine 读取（启动等待与流量计数）。
 */
object TunOnlyRuntime {
    val bytesUp = AtomicLong(0L)
    val bytesDown = AtomicLong(0L)

    @Volatile
    var running: Boolean = false
        private set

    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    var lockdown: Boolean = false
        private set

    @Volatile
    var alwaysOn: Boolean = false
        private set

    fun markStarted() {
        lastError = null
        running = true
    }

    fun markFailed(t: Throwable) {
        running = false
        lastError = t.message ?: t.javaClass.simpleName
    }

    fun setLockdown(enabled: Boolean) {
        lockdown = enabled
    }

    fun setAlwaysOn(enabled: Boolean) {
        alwaysOn = enabled
    }

    fun reset() {
        running = false
        lastError = null
        lockdown = false
        alwaysOn = false
        bytesUp.set(0L)
        bytesDown.set(0L)
    }
}
