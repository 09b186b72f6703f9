/*
 * Renders the signed-in settings screen from one SessionSnapshot. It shows account and traffic
 * status, the product mode and transport choices, the signed-directory state, the update channel,
 * help text, advanced service fields and the license notices. Local state here is limited to edit
 * buffers and expand/dialog flags. Each change goes out through a callback, and the caller is
 * expected to supply a new snapshot. While busy is true, most action buttons are disabled.
 */
package com.cyvara.vpn.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyvara.vpn.BuildConfig
import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.model.ReferralBuildGate
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.core.util.formatBytes

// 已登录设置。编辑副本独立于服务端快照。
@Composable
fun SettingsScreen(
    snapshot: SessionSnapshot,
    deviceId: String,
    onBack: () -> Unit,
    onSave: (String, String, String) -> Unit,
    onSelectMode: (ProductMode) -> Unit = {},
    onSelectTransport: (TransportMode) -> Unit = {},
    busy: Boolean = false,
    onRefresh: () -> Unit = {},
    onLogout: () -> Unit = {},
    showReferrals: Boolean = false,
    onNotify: (String) -> Unit = {},
    onImportArmor: (String) -> Unit = {},
    updateChannel: String = "stable",
    onSelectUpdateChannel: (String) -> Unit = {},
) {
    // 这里只操作编辑副本，点击保存时才交给 onSave。
    var base by rememberSaveable(snapshot.baseUrl) { mutableStateOf(ProductionTrust.editableBaseUrl(snapshot.baseUrl)) }
    // Because the buffer is keyed on snapshot.billingWebUrl, a new value from the server replaces
    // any unsaved edit. Being saveable, the buffer survives activity recreation.
    var billing by rememberSaveable(snapshot.billingWebUrl) { mutableStateOf(snapshot.billingWebUrl) }
    // This uses plain remember rather than rememberSaveable, so the secret is not written to saved
    // instance state. After recreation it is reloaded from the snapshot and any unsaved edit is
    // lost.
    var secret by remember(snapshot.nodesHmacSecret) { mutableStateOf(snapshot.nodesHmacSecret) }
    // This buffer has no key, so it survives snapshot changes. Nothing here clears it after an
    // import.
    var armor by remember { mutableStateOf("") }
    // Both flags are saveable, so the expanded section and the open notices dialog survive
    // recreation.
    var advanced by rememberSaveable { mutableStateOf(false) }
    var showNotices by rememberSaveable { mutableStateOf(false) }
    // The context is captured during composition so the notices dialog can read its asset later.
    val context = LocalContext.current
    Scaffold(topBar = { TopAppBar(title = { Text("设置") }, navigationIcon = { OutlinedButton(onClick = onBack) { Text("返回") } }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // A null me means the account has not been synced yet. Each of the lines below falls
            // back to its own placeholder.
            Text(snapshot.me?.email ?: "账号尚未同步", style = MaterialTheme.typography.titleLarge)
            snapshot.me?.id?.let { Text("账号 ID：$it", style = MaterialTheme.typography.bodySmall) }
            Text(snapshot.me?.subscriptionLabel ?: "订阅状态尚未确认")
            Text("订阅决定有效期；补充流量不延长订阅，到期后保留但暂停使用。")
            Text(snapshot.me?.let { "剩余流量 ${formatBytes(it.trafficBytesRemaining)}" } ?: "余额尚未确认")
            Text("登录同一账号，多设备共用流量。", style = MaterialTheme.typography.bodySmall)
            // The section appears only when ReferralBuildGate.visible returns true for the
            // showReferrals flag.
            if (ReferralBuildGate.visible(showReferrals)) ReferralSection(snapshot, onNotify)
            Button(onClick = onRefresh, enabled = !busy) { Text("同步账号状态") }
            Text("流量模式", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The current mode is drawn as a filled Button and the other as outlined. Any mode
                // other than GLOBAL highlights SMART. Both buttons stay clickable, so tapping the
                // current mode calls onSelectMode again.
                if (snapshot.productMode == ProductMode.GLOBAL) {
                    Button(onClick = { onSelectMode(ProductMode.GLOBAL) }, enabled = !busy) { Text("全局代理") }
                    OutlinedButton(onClick = { onSelectMode(ProductMode.SMART) }, enabled = !busy) { Text("智能分流") }
                } else {
                    OutlinedButton(onClick = { onSelectMode(ProductMode.GLOBAL) }, enabled = !busy) { Text("全局代理") }
                    Button(onClick = { onSelectMode(ProductMode.SMART) }, enabled = !busy) { Text("智能分流") }
                }
            }
            Text("传输方式", style = MaterialTheme.typography.titleMedium)
            Text("下次连接时生效。自动优先 REALITY，其次 Hysteria2，最后 WireGuard，新会话上 REALITY 失败会先重试一次；较低的传输连续失败确认后才在当前网络记住 6 小时。")
            // Transports are laid out two per row in enum declaration order. For example, five
            // entries give rows of 2, 2 and 1. The filled button marks snapshot.transportMode.
            TransportMode.entries.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { mode ->
                        if (snapshot.transportMode == mode) Button(onClick = { onSelectTransport(mode) }, enabled = !busy) { Text(mode.labelZh) }
                        else OutlinedButton(onClick = { onSelectTransport(mode) }, enabled = !busy) { Text(mode.labelZh) }
                    }
                }
            }
            // This explanation depends only on productMode, not on the transport.
            Text(
                if (snapshot.productMode == ProductMode.SMART) {
                    "智能模式按策略把局域网等直连网段留在隧道外（AllowedIPs）。它不会按单个域名改路由。"
                } else {
                    "全局模式将 IPv4 与 IPv6 默认流量交给 VPN。未完成 WireGuard 握手前不会显示已保护。"
                },
            )
            // The branches are checked in order. No discovery and no legacy HMAC gives the error.
            // Any enabled discovery shows the import UI, even when legacyHmacAllowed is also true.
            // Only discovery off with legacy allowed reaches the debug note.
            when {
                !snapshot.discoveryEnabled && !snapshot.legacyHmacAllowed -> Text(
                    "未配置签名服务目录，已拒绝连接。正式版必须在应用内预置公钥引导，不能回退到共享 HMAC，也不能使用模拟器地址。",
                    color = MaterialTheme.colorScheme.error,
                )
                snapshot.discoveryEnabled -> {
                    Text("已启用签名服务目录。节点与策略按公钥校验，旧版共享密钥不能代替这份目录。")
                    Text("邮件引导", style = MaterialTheme.typography.titleMedium)
                    Text("HTTPS 目录不可达时，粘贴以 BEGIN CYVARA SIGNED BOOTSTRAP 开头的邮件。DNS 记录只作为指针，不能单独授权。")
                    OutlinedTextField(armor, { armor = it }, label = { Text("签名引导邮件") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                    // The button is disabled for empty or whitespace-only text. The text is passed
                    // on exactly as typed, without trimming.
                    Button(onClick = { onImportArmor(armor) }, enabled = !busy && armor.isNotBlank()) { Text("校验并导入策略") }
                }
                else -> Text("当前是调试包。未配置签名目录时才会使用旧版 HMAC。正式包不会走这条路径，也不会内置模拟器地址。")
            }
            Text("更新通道", style = MaterialTheme.typography.titleMedium)
            // Any value other than "beta", including an unknown string, is shown as stable.
            Text(if (updateChannel == "beta") "当前是 beta。稳定版是默认通道。" else "当前是 stable。")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The same rule picks the filled button: only "beta" highlights Beta, and anything
                // else highlights stable.
                if (updateChannel != "beta") {
                    Button(onClick = { onSelectUpdateChannel("stable") }, enabled = !busy) { Text("稳定版") }
                    OutlinedButton(onClick = { onSelectUpdateChannel("beta") }, enabled = !busy) { Text("Beta") }
                } else {
                    OutlinedButton(onClick = { onSelectUpdateChannel("stable") }, enabled = !busy) { Text("稳定版") }
                    Button(onClick = { onSelectUpdateChannel("beta") }, enabled = !busy) { Text("Beta") }
                }
            }
            Text("连接帮助", style = MaterialTheme.typography.titleMedium)
            Text("连接失败时检查网络并刷新节点。更换节点前请先断开。重连、配置不完整或演示状态均不表示已受保护。")
            Text("如需断线时阻止外部联网，请在系统 VPN 设置中配置始终开启和阻止未使用 VPN 的连接；仅打开应用不能代替系统设置。")
            Text("数据与诊断", style = MaterialTheme.typography.titleMedium)
            Text("服务端处理邮箱、设备标识、会话、流量和订单记录。应用在本机加密保存登录凭据，不自动上传日志。反馈前请去除密码、私钥、登录令牌和完整配置。")
            Text("流量包与订单可从首页进入账户中心。真实支付和商店恢复购买尚未开放。")
            // 高级服务配置默认收起。
            TextButton(onClick = { advanced = !advanced }) { Text(if (advanced) "收起高级服务配置" else "高级服务配置") }
            // These fields are composed only when expanded. Their buffers are declared above, so
            // collapsing the section keeps the edits.
            if (advanced) {
                // The buffer starts from ProductionTrust.editableBaseUrl(snapshot.baseUrl), so the
                // text shown may differ from snapshot.baseUrl.
                OutlinedTextField(base, { base = it }, label = { Text("Base URL") }, supportingText = { Text(snapshot.baseUrlDetail, color = MaterialTheme.colorScheme.onSurfaceVariant) }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(billing, { billing = it }, label = { Text("付款地址（可空）") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(secret, { secret = it }, label = { Text("旧版节点密钥（调试）") }, supportingText = { Text("只在未配置签名目录的调试环境使用。") }, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
                // The three buffers are passed as edited, in the order base, billing, secret. No
                // validation happens on this screen.
                Button(onClick = { onSave(base, billing, secret) }, enabled = !busy) { Text("测试并保存") }
            }
            Text("CyvaRa ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { showNotices = true }) { Text("开源许可") }
            if (showNotices) {
                // The whole asset is read once each time the dialog enters composition. Closing
                // the dialog drops that memory, so reopening reads the file again. The use block
                // closes the reader.
                val notices = remember { context.assets.open("THIRD_PARTY_NOTICES.txt").bufferedReader().use { it.readText() } }
                // The text is capped at 28 lines with an ellipsis. Both dismissing and the close
                // button reset showNotices.
                AlertDialog(onDismissRequest = { showNotices = false }, confirmButton = { TextButton(onClick = { showNotices = false }) { Text("关闭") } }, title = { Text("第三方开源许可") }, text = { Text(notices, maxLines = 28, overflow = TextOverflow.Ellipsis) })
            }
            // Logout is disabled while busy. Otherwise it only forwards to onLogout.
            TextButton(onClick = onLogout, enabled = !busy) { Text("退出登录") }
        }
    }
}
