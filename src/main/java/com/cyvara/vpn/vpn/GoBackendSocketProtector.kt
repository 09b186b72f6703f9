package com.cyvara.vpn.vpn

import android.net.VpnService
import com.cyvara.vpn.core.api.SocketProtector
import com.wireguard.android.backend.GoBackend
import java.net.Socket
import java.util.concurrent.CompletableFuture

/**
 * Защита сокетов от маршрутизации через туннель с помощью VpnService из GoBackend.
 *
 * Сервис достаётся рефлексией из статического поля `vpnService` GoBackend;
 * если он ещё не готов или недоступен, защита не выполняется.
 */
class GoBackendSocketProtector : SocketProtector {
    override fun protect(socket: Socket): Boolean {
        val vpnService = vpnServiceOrNull() ?: return false
        return runCatching { vpnService.protect(socket) }.getOrDefault(false)
    }

    fun protect(fd: Long): Boolean {
        // VpnService.protect takes an int descriptor; values that would not fit without truncation
        // are refused.
        if (fd !in 0L..Int.MAX_VALUE.toLong()) return false
        val vpnService = vpnServiceOrNull() ?: return false
        return runCatching { vpnService.protect(fd.toInt()) }.getOrDefault(false)
    }

    private fun vpnServiceOrNull(): VpnService? =
        runCatching {
            val field = GoBackend::class.java.getDeclaredField("vpnService")
            field.isAccessible = true
            // The field is static, hence get(null); getNow returns null without blocking while the
            // future is not yet completed.
            val future = field.get(null) as? CompletableFuture<*> ?: return null
            future.getNow(null) as? VpnService
        }.getOrNull()
}
