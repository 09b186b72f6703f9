package com.cyvara.vpn.core.session

/** 喂给 [VpnServicePolicy.onEvent] 的 Service 级事件。 */
enum class VpnServiceEvent {
    /** 用户启动连接。 */
    UserStart,
    /** 用户主动停止。 */
    UserStop,
    /** VPN 授权被撤销。 */
    Revoke,
    /** 由 always-on 拉起。 */
    AlwaysOn,
    /** 网络断开。 */
    NetworkLost,
    /** 网络恢复可用。 */
    NetworkAvailable,
    /** 底层 engine / 隧道退出。 */
    EngineDown,
}
