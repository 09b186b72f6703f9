/*
 * Collects the tunnel's state flow into a TunnelStateCollector inside a new coroutine.
 */
package com.cyvara.vpn.core.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TunnelStateWatcher(
    private val repository: SessionRepository,
) {
    /**
     * 持续收集隧道状态，交由 [TunnelStateCollector] 同步快照并处理已连接时的隧道下线。
     */
    fun execute(scope: CoroutineScope) {
        scope.launch {
            // Here this is the launched coroutine, so any disconnects the collector launches
            // become its children.
            repository.tunnel.state.collect(TunnelStateCollector(repository, this))
        }
    }
}
