/*
 * Holds one immutable picture of the VPN session: sign-in, account, cached nodes, chosen node,
 * connection phase, tunnel state, and policy and referral data. Derived properties read only these
 * fields, so they change only with a new copy. Status text, the full-connection check and the
 * connect gate share the same phase and tunnel fields.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.model.EntitlementsResponse
import com.cyvara.vpn.core.model.MeResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.model.ReferralMe
import com.cyvara.vpn.core.model.ReferralNotice
import com.cyvara.vpn.core.policy.CachedRoutingPolicy
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.TunnelState

/** 会话状态快照。 */
data class SessionSnapshot(
    val baseUrl: String,
    val billingWebUrl: String,
    val signedIn: Boolean,
    val me: MeResponse?,
    val nodes: CachedNodes?,
    val selectedNodeId: String?,
    val connection: ConnectionPhase,
    val tunnelState: TunnelState,
    val lastError: String?,
    val dataPlaneMode: DataPlaneMode = DataPlaneMode.NO_OP,
    val tunnelNotes: String? = null,
    val lastHeartbeatDeltaUp: Long = 0,
    val lastHeartbeatDeltaDown: Long = 0,
    val nodesHmacSecret: String = "",
    val recoveryReason: RecoveryReason? = null,
    val reconnectAttempt: Int = 0,
    val tunOnlyDeadlineMs: Long? = null,
    /** 用户是否希望保持 VPN。 */
    val sessionWanted: Boolean = false,
    /** 当前产品模式。 */
    val productMode: ProductMode = ProductMode.GLOBAL,
    /** 缓存的路由策略。 */
    val routingPolicy: CachedRoutingPolicy? = null,
    /** 当前 DNS 模式说明。 */
    val dnsCaption: String? = null,
    /** 最近一次隧道计划说明。 */
    val lastTunnelPlanNotes: String? = null,
    /** 隧道握手已确认。 */
    val handshakeConfirmed: Boolean = false,
    /** 发现开关。 */
    val discoveryEnabled: Boolean = false,
    /** 当前会话传输模式。 */
    val transportMode: TransportMode = TransportMode.AUTO,
    /** 是否允许 legacy HMAC。 */
    val legacyHmacAllowed: Boolean = true,
    val entitlements: EntitlementsResponse? = null,
    /** 权益相关提示。 */
    val entitlementsNotice: String? = null,
    val referral: ReferralMe? = null,
    val referralNotice: ReferralNotice? = null,
) {
    /**
     * True whenever the data plane is NO_OP, which is also the default, so a snapshot built
     * without a mode reports a mock plane.
     */
    val mockDataPlane: Boolean
        get() = dataPlaneMode == DataPlaneMode.NO_OP

    /** Line under the Base URL setting: the address in use, or that none is configured yet. */
    val baseUrlDetail: String
        get() = if (ProductionTrust.isUnconfigured(baseUrl)) "尚未配置服务地址" else "当前地址：$baseUrl"

    /**
     * Any missing step returns null, so a stale id that no verified node carries gives null.
     */
    val selectedNode: Node?
        get() {
            val id = selectedNodeId ?: return null
            val cached = nodes ?: return null
            // An unverified cache hides every node, which also keeps canConnect false.
            if (!cached.verified) return null
            return cached.response?.nodes?.firstOrNull { it.stableId == id }
        }

    /**
     * A null me counts as not exhausted, since only an explicit true passes.
     */
    val quotaExhausted: Boolean
        get() = me?.isQuotaExhausted == true

    /**
     * All four must hold: Connected over WIREGUARD without a confirmed handshake is still not
     * fully connected.
     */
    val isFullyConnected: Boolean
        get() =
            connection is ConnectionPhase.Connected &&
                dataPlaneMode == DataPlaneMode.WIREGUARD &&
                tunnelState == TunnelState.Up &&
                handshakeConfirmed

    /**
     * Limited counts by itself; Connected counts only with TUN_ONLY.
     */
    val isLimitedTunOnly: Boolean
        get() =
            connection is ConnectionPhase.Limited ||
                (connection is ConnectionPhase.Connected && dataPlaneMode == DataPlaneMode.TUN_ONLY)

    /**
     * Connected splits on isFullyConnected into the connected or unprotected label. Reconnecting
     * shows its attempt count, so attempt 3 reads 第 3 次.
     */
    val userVisibleStatus: String
        get() =
            when (val c = connection) {
                ConnectionPhase.Disconnected -> "未连接"
                ConnectionPhase.CheckingQuota -> "检查配额"
                ConnectionPhase.CreatingSession -> "创建 session"
                ConnectionPhase.StartingTunnel -> "启动隧道"
                is ConnectionPhase.Connected ->
                    if (isFullyConnected) "已连接" else "未保护（非真实隧道）"
                is ConnectionPhase.Limited -> "配置不完整（仅 TUN）"
                is ConnectionPhase.Reconnecting -> "重连中（第 ${c.attempt} 次）"
                is ConnectionPhase.Failed -> "连接失败"
                ConnectionPhase.Stopping -> "断开中"
                is ConnectionPhase.Switching -> "切换中…"
            }

    /**
     * Non-null only for a Switching phase whose fallback flag is set.
     */
    val switchingDetail: String?
        get() =
            (connection as? ConnectionPhase.Switching)?.takeIf { it.fallback }
                ?.let { "切换失败，正在回到原节点…" }

    /**
     * Needs sign-in, an explicit canConnect from me, a selected node from a verified list, and an
     * idle phase (Disconnected or Failed). Connected, Switching or Reconnecting all block it.
     */
    val canConnect: Boolean
        get() = signedIn && me?.canConnect == true && selectedNode != null &&
            nodes?.verified == true &&
            (connection is ConnectionPhase.Disconnected || connection is ConnectionPhase.Failed)
}
