/*
 * Draws the home screen as a scrolling column of cards read from one SessionSnapshot. Each button
 * only calls one of the callbacks it is given. The busy and refreshing flags disable buttons while
 * work runs. HomeCard gives every section the same titled surface card.
 */
package com.cyvara.vpn.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvara.vpn.core.model.EntitlementsPresentation
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.ui.theme.BrandColors

/**
 * Home: connection status, the selected node, account and entitlements, the last error. Shows only
 * what the snapshot holds; every action goes to the caller.
 */
@Composable
fun HomeScreen(
    snapshot: SessionSnapshot,
    busy: Boolean,
    onToggleConnect: () -> Unit,
    onManageNodes: () -> Unit,
    onOpenSettings: () -> Unit,
    onManageSubscription: () -> Unit,
    onRefresh: () -> Unit,
    refreshing: Boolean,
    onRefreshAll: () -> Unit,
) {
    // The top bar's settings action stays enabled even while busy or refreshing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("CyvaRa") },
                actions = { TextButton(onClick = onOpenSettings) { Text("设置") } },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .background(BrandColors.bg)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The progress bar appears only while refreshing, above all the cards.
            if (refreshing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BrandColors.primary)
            HomeCard("连接状态") {
                Text(snapshot.userVisibleStatus, color = BrandColors.text, style = MaterialTheme.typography.headlineSmall)
                // A switching detail, when present, shows in the warning color under the status
                // line.
                snapshot.switchingDetail?.let { Text(it, color = BrandColors.warning) }
                // The label follows the phases that the toggle disconnects; the others connect.
                val live = when (snapshot.connection) {
                    is ConnectionPhase.Connected, is ConnectionPhase.Limited,
                    is ConnectionPhase.Reconnecting, is ConnectionPhase.Switching -> true
                    else -> false
                }
                // Disabled while busy, so the toggle cannot be tapped again until the current
                // connect or disconnect ends.
                Button(onClick = onToggleConnect, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (live) "断开" else "连接")
                }
            }
            HomeCard("节点") {
                val node = snapshot.selectedNode
                // With no selected node, a placeholder replaces the name and the location line is
                // skipped.
                Text(node?.displayName ?: "尚未选择节点", color = BrandColors.text, style = MaterialTheme.typography.titleMedium)
                node?.locationLine?.takeIf { it.isNotBlank() }?.let { Text(it, color = BrandColors.textMuted) }
                OutlinedButton(onClick = onManageNodes) { Text("选择节点") }
            }
            HomeCard("账户") {
                Text(snapshot.me?.email ?: "账号尚未同步", color = BrandColors.text, style = MaterialTheme.typography.titleMedium)
                // The let block returns Unit, so the elvis fallback runs only when entitlements
                // are null. It then shows the subscription label from me, or a placeholder if me
                // is also absent.
                snapshot.entitlements?.let { EntitlementsPresentation(it) }?.let { e ->
                    listOf(e.statusLine, e.expiresLine, e.remainingLine, e.splitLine).forEach { Text(it, color = BrandColors.text) }
                    // One muted row per entitlement source, shown as label and detail.
                    e.sourceRows.forEach { Text("${it.label}：${it.detail}", color = BrandColors.textMuted, style = MaterialTheme.typography.bodySmall) }
                } ?: Text(snapshot.me?.subscriptionLabel ?: "订阅状态尚未确认", color = BrandColors.text)
                // The notice shows in both branches, whether or not entitlements arrived.
                snapshot.entitlementsNotice?.let { Text(it, color = BrandColors.warning) }
                OutlinedButton(onClick = onManageSubscription) { Text("管理订阅") }
            }
            // The last error sits outside the cards, in the theme's error color.
            snapshot.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both refresh buttons are disabled while busy or already refreshing, so neither
                // can be tapped again mid-refresh.
                OutlinedButton(onClick = onRefresh, enabled = !busy && !refreshing) { Text("刷新账户") }
                OutlinedButton(onClick = onRefreshAll, enabled = !busy && !refreshing) { Text("刷新节点") }
            }
        }
    }
}

/**
 * A shared card frame with a muted title above the caller's content, 8 dp apart inside 16 dp
 * padding.
 */
@Composable
private fun HomeCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = BrandColors.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = BrandColors.textMuted, style = MaterialTheme.typography.labelMedium)
            content()
        }
    }
}
