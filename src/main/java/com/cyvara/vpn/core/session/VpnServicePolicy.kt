/*
 * Turns each service event plus a snapshot Context into a list of actions, without calling into
 * the system itself. The caller builds a Context, calls onEvent and carries out the returned
 * actions; startMode separately picks the start return mode from the same wanted flag. The policy
 * holds no mutable state, so the same event and context always give an equal list.
 */
package com.cyvara.vpn.core.session

/**
 * 纯决策：把"事件 → 该发哪些 Service 动作"固定成一张表。
 * Service 只需执行 onEvent(...) 返回的动作，自己不再攒策略分支。
 *
 * 设计要点：
 *   - 用户 stop 时清掉 pending-connect，之后的重启不复活。
 *   - 网络恢复重连只在 wanted 且当前无 session、也不在建连中时触发。
 *   - Revoke 区分 wanted：wanted 则 teardown + 请求重建；否则撤下 tunnel 与前台。
 */
data class VpnServicePolicy(
    /** wanted=true 时使用的启动模式；wanted=false 一律 NotSticky。 */
    val startModeWhileWanted: ServiceStartMode = ServiceStartMode.Sticky,
    /** 会话启动 / always-on 拉起时是否保前台。 */
    val requireForegroundWhileUp: Boolean = true,
) {
    /** 给定 wanted（持久 pending-connect）选 startService 的返回模式。 */
    fun startMode(wanted: Boolean): ServiceStartMode =
        if (wanted) startModeWhileWanted else ServiceStartMode.NotSticky

    data class Context(
        val tunnelUp: Boolean,
        /** 用户是否想连（持久 pending-connect）。 */
        val wanted: Boolean,
        val lockdownEnabled: Boolean = false,
        val reconnectAttempt: Int = 0,
        val establishing: Boolean = false,
    )

    /**
     * Each call builds a new list whose order is the order of the add calls, e.g. Revoke with
     * wanted=true gives TearDownTunnel, RequestRecovery(VpnRevoked),
     * StartForeground(reconnecting(1)).
     */
    fun onEvent(event: VpnServiceEvent, ctx: Context): List<VpnServiceAction> = when (event) {
        /**
         * With requireForegroundWhileUp=false this returns an empty list.
         */
        VpnServiceEvent.UserStart ->
            buildList {
                if (requireForegroundWhileUp) add(VpnServiceAction.StartForeground(VpnNotificationSpec.whileUp()))
            }

        VpnServiceEvent.UserStop ->
            // 用户主动：撤销粘滞意图、撤 tunnel、撤前台（stop = 不想连了，不留驻）。
            listOf(
                VpnServiceAction.ClearWantedIntent,
                VpnServiceAction.TearDownTunnel,
                VpnServiceAction.StopForeground,
            )

        VpnServiceEvent.Revoke ->
            buildList {
                // 授权被撤：先撤 tunnel，再按 wanted 决定走恢复还是撤前台。
                add(VpnServiceAction.TearDownTunnel)
                if (ctx.wanted) {
                    add(VpnServiceAction.RequestRecovery(RecoveryReason.VpnRevoked))
                    // The reconnecting notification is built with the fixed argument 1 here.
                    add(VpnServiceAction.StartForeground(VpnNotificationSpec.reconnecting(1)))
                } else {
                    add(VpnServiceAction.StopForeground)
                }
            }

        /**
         * The recovery request is added before any foreground action, so it leads the list whether
         * or not requireForegroundWhileUp is set.
         */
        VpnServiceEvent.AlwaysOn ->
            buildList {
                // 不论 wanted，都请求一次恢复。
                add(VpnServiceAction.RequestRecovery(RecoveryReason.AlwaysOn))
                if (requireForegroundWhileUp) add(VpnServiceAction.StartForeground(VpnNotificationSpec.whileUp("Always-on 已拉起，正在绑定 session")))
            }

        VpnServiceEvent.NetworkLost ->
            // 网络断开时不发主动指令。
            emptyList()

        /**
         * Example: wanted=true, tunnelUp=false, establishing=true gives an empty list; with
         * establishing=false it gives one RequestRecovery(NetworkChange).
         */
        VpnServiceEvent.NetworkAvailable ->
            buildList {
                // 恢复可用：仅 wanted 且当前无 session（也不在建连中）才触发一次恢复，避免重复触发。
                if (ctx.wanted && !ctx.tunnelUp && !ctx.establishing) {
                    add(VpnServiceAction.RequestRecovery(RecoveryReason.NetworkChange))
                }
            }

        /**
         * Unlike Revoke, the wanted branch neither tears the tunnel down first nor refreshes the
         * notification; it yields only RequestRecovery(TunnelDown).
         */
        VpnServiceEvent.EngineDown ->
            buildList {
                // engine/隧道退出：wanted 走恢复；不想连则撤 tunnel 与前台。
                if (ctx.wanted) add(VpnServiceAction.RequestRecovery(RecoveryReason.TunnelDown))
                else {
                    add(VpnServiceAction.TearDownTunnel)
                    add(VpnServiceAction.StopForeground)
                }
            }
    }
}
