/*
 * Receives each tunnel state and copies it, with the data plane mode and handshake flag, into the
 * repository snapshot. It then decides whether a drop out of a connected session needs a reaction.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.tunnel.TunnelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class TunnelStateCollector(
    private val repository: SessionRepository,
    private val scope: CoroutineScope,
) : FlowCollector<TunnelState> {
    override suspend fun emit(value: TunnelState) {
        repository._snapshot.update {
            it.copy(
                tunnelState = value,
                dataPlaneMode = repository.tunnel.dataPlaneMode,
                handshakeConfirmed = repository.tunnel.handshakeConfirmed,
            )
        }
        // These early returns come after the snapshot update, so the snapshot stays current even
        // when no reaction is wanted.
        if (repository.suppressTunnelWatch || repository.userStopping) return
        // 切换中不处理隧道状态变化。
        if (repository._snapshot.value.connection is ConnectionPhase.Switching) return
        val connection = repository._snapshot.value.connection

        val reachedIdleOrFailed = value == TunnelState.Idle || value == TunnelState.Failed
        val wasConnected = connection is ConnectionPhase.Connected || connection is ConnectionPhase.Limited
        val userWantsTunnel = repository.intentStore.load()?.wanted == true
        // 用户仍需要隧道时报告引擎下线，否则断开会话。
        if (reachedIdleOrFailed && wasConnected && !userWantsTunnel) {
            // Launching the disconnect keeps it from suspending the collection of further states.
            scope.launch { DisconnectOnUnexpectedDown(repository).execute() }
        } else if (reachedIdleOrFailed && wasConnected && userWantsTunnel) {
            // A tolerated transport blip skips the engine-down notice.
            if (!repository.tolerateTransportBlip()) {
                repository.notifyEngineDown()
            }
        }
    }
}
