package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.crypto.NodeListSignatureException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class SessionRepository {
    internal val _snapshot = MutableStateFlow(SessionSnapshot())

    /**
     * 连接前刷新一次节点列表。刷新失败，或刷新后节点列表仍是带错误的缓存、或未通过签名校验/不接受连接时，
     * 记录失败并抛出。fromRecovery=false 时把连接状态置为 Failed 并清除 sessionWanted；
     * fromRecovery=true 时保留原有连接状态与 sessionWanted，只记录错误。
     */
    @Throws(NodeListSignatureException::class)
    internal suspend fun refreshCatalogAfterStaleConnect(fromRecovery: Boolean) {
        try {
            refreshNodes()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            val reason = t.message?.takeIf { it.isNotBlank() } ?: "节点列表刷新失败，无法连接"
            noteConnectCatalogFailure(fromRecovery, reason)
            throw t
        }
        val n = _snapshot.value.nodes
        // A cached list that still carries an error fails here even when verified; a null list
        // passes this check but then fails catalogReadyForConnect.
        val preliminaryShell =
            n == null || !n.fromCache || _snapshot.value.lastError.isNullOrBlank()
        if (preliminaryShell && catalogReadyForConnect()) {
            return
        }
        // A missing or blank error falls back to the fixed signature message.
        val reason = _snapshot.value.lastError?.takeIf { it.isNotBlank() }
            ?: "节点列表刷新后仍未通过签名校验，无法连接"
        noteConnectCatalogFailure(fromRecovery, reason)
        throw NodeListSignatureException(reason)
    }

    private fun noteConnectCatalogFailure(fromRecovery: Boolean, reason: String) {
        emit {
            it.copy(
                lastError = reason,
                sessionWanted = if (fromRecovery) it.sessionWanted else false,
                connection = if (fromRecovery) {
                    it.connection
                } else {
                    ConnectionPhase.Failed(reason)
                }
            )
        }
    }

    private fun catalogReadyForConnect(): Boolean {
        val n = _snapshot.value.nodes
        if (n == null || !n.verified) return false
        return nodeCatalogAcceptsConnect()
    }

    // 根据错误信息判断失败是否由过期或与签名不符的节点数据引起
    private fun isStaleNodeDataFailure(error: Throwable): Boolean {
        // These typed failures never count as stale node data, whatever their message says.
        if (error is ApiException ||
            error is QuotaExhaustedException ||
            error is AccountBlockedException ||
            error is SessionReleaseException ||
            error is NoNodeSelectedException
        ) {
            return false
        }
        // A null message becomes empty, so it matches nothing.
        val msg = error.message.orEmpty()
        return msg.contains("与已签名节点不一致") ||
            msg.contains("节点签名已过期") ||
            msg.contains("签名节点缺少") ||
            msg.contains("节点列表未通过")
    }

}
