package com.cyvara.vpn.core.session

/** 对 VpnService 的一条指令（事件到 action 的映射输出）。由 VpnService 侧执行；策略本身不碰系统。 */
sealed class VpnServiceAction {

    /** 以前台 Service 身份启动 / 刷新通知。 */
    data class StartForeground(val notification: VpnNotificationSpec) : VpnServiceAction()

    /** 撤下前台身份、移除通知。 */
    data object StopForeground : VpnServiceAction()

    /** 撤下 tunnel。 */
    data object TearDownTunnel : VpnServiceAction()

    /** 把 pending-connect 标志清掉，之后的重启不再复活连接。 */
    data object ClearWantedIntent : VpnServiceAction()

    /** 触发一次"重建会话"尝试；reason 说明触发原因。 */
    data class RequestRecovery(val reason: RecoveryReason) : VpnServiceAction()
}
