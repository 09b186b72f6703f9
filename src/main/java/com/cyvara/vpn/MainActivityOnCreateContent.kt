package com.cyvara.vpn

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cyvara.vpn.core.model.JavaTcpConnectProbe
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.ui.VpnViewModel
import com.cyvara.vpn.ui.update.ForcedUpdateScreen
import com.cyvara.vpn.update.UpdateApplyResult
import com.cyvara.vpn.vpn.GoBackendSocketProtector
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
internal class MainActivityOnCreateContent(private val container: AppContainer, private val activity: MainActivity) {
  @Composable
  operator fun invoke() {
    val session = container.session
    val probe = JavaTcpConnectProbe(protector = GoBackendSocketProtector())
    // The factory is used only when this view model is first created; later probes and sessions
    // passed here are ignored. remember keeps the function reference stable across recompositions.
    val vm: VpnViewModel = viewModel(factory = VpnViewModel.Factory(session, probe, remember(container) { container::fetchShadowsocksSession }))
    val snap by vm.snapshot.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val latencies by vm.latency.collectAsStateWithLifecycle()
    val latencyProbing by vm.probing.collectAsStateWithLifecycle()
    val refreshing by vm.refreshing.collectAsStateWithLifecycle()
    val updateState by container.updates.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var updateBusy by remember { mutableStateOf(false) }

    // Applies the pending update once at a time and reports failures to the user.
    fun applyUpdate() {
      // Guards against double taps launching a second apply while one is still running.
      if (updateBusy) return
      updateBusy = true
      scope.launch {
        // Any exception from apply counts as Failed, so the busy flag is always cleared below and
        // the user always sees a message.
        val result = runCatching { container.updateAction.apply(updateState) }.getOrDefault(UpdateApplyResult.Failed)
        updateBusy = false
        when (result) {
          UpdateApplyResult.NeedsInstallPermission -> vm.notify("请允许安装未知应用，然后再点更新。 Allow installs from this app, then tap Update again.")
          UpdateApplyResult.Rejected -> vm.notify("更新包校验未通过，已删除，未安装。 The file failed verification and was not installed.")
          UpdateApplyResult.Failed -> vm.notify("暂时无法更新，请稍后再试。 The update could not be completed.")
          // These results hand off to the store or installer, so no message is shown.
          UpdateApplyResult.OpenedStore, UpdateApplyResult.HandedToInstaller -> { }
        }
      }
    }

    // Re-check the session every time the app comes to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.refreshOnOpen() }
    LaunchedEffect(Unit) { container.updates.refresh(activity) }
    // While an update blocks connecting, drop an active tunnel; otherwise refresh once traffic flows.
    val connecting = snap.connection is ConnectionPhase.Connected ||
        snap.connection is ConnectionPhase.Limited ||
        snap.connection is ConnectionPhase.Reconnecting ||
        snap.connection is ConnectionPhase.CheckingQuota ||
        snap.connection is ConnectionPhase.CreatingSession ||
        snap.connection is ConnectionPhase.StartingTunnel ||
        snap.connection is ConnectionPhase.Switching
    // A tunnel limited to tun-only traffic does not count as flowing, so it does not trigger a
    // refresh.
    val trafficFlowing = snap.connection is ConnectionPhase.Connected && !snap.isLimitedTunOnly
    // Keyed on all three values, so this runs again whenever the block flag, the connecting state
    // or the flowing state changes.
    LaunchedEffect(updateState.blocksConnect, connecting, trafficFlowing) {
      if (updateState.blocksConnect) {
        if (connecting) vm.disconnectForUpdate()
      } else if (trafficFlowing) {
        vm.kickRefresh()
      }
    }
    val nav = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    val vpnLaunch = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      if (result.resultCode == Activity.RESULT_OK) vm.connect() else vm.reportError("需要授权 VPN 才能连接")
    }

    // Without a selected node, pick one first; otherwise ask for VPN permission if needed and connect.
    fun requestConnect() {
      // The live check is used here, so a tap is ignored even before the collected update state
      // recomposes.
      if (container.updates.blocksConnect()) return
      if (snap.selectedNodeId == null) {
        nav.navigate("nodes")
        return
      }
      // prepare returns null when VPN permission is already granted; otherwise its intent must be
      // shown first.
      val intent = VpnService.prepare(activity)
      if (intent != null) vpnLaunch.launch(intent) else vm.connect()
    }
    // Keyed on the message value, so posting a message equal to the current one does not show it
    // again.
    LaunchedEffect(message) { message?.let { snackbarHostState.showSnackbar(it) } }

    // After sign-in, drop the auth screen and land in the app.
    LaunchedEffect(snap.signedIn) { if (snap.signedIn) nav.navigate(AppRoute.Dashboard) { popUpTo(AppRoute.Auth) { inclusive = true } } }

    // The Box stacks its children, so the update block, drawn after the Scaffold, covers every
    // screen and takes its input.
    Box(Modifier.fillMaxSize()) {
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { inner ->
      NavHost(nav, startDestination = AppRoute.Auth, modifier = Modifier.fillMaxSize().padding(inner)) {
        composable(AppRoute.Auth) {
          WebAuthScreen(loginUrl = snap.loginWebUrl) { session ->
            val accepted = vm.adoptWebSession(session)
            // The cache is cleared only when adoption failed and a cached session exists.
            val cached = container.offlineCache.load()
            if (!accepted && cached != null) {
              // Sign-in was not accepted: drop the stale cached session.
              vm.invalidateStaleLocalSession()
              container.offlineCache.clear()
              vm.notify("未完成登录，请重试 auth timeout")
            }
          }
        }
        composable(AppRoute.Dashboard) {
          DashboardScreen(state = snap, busy = busy || refreshing,
            onToggleConnect = { if (connecting) vm.disconnect() else requestConnect() },
            onPickRoute = { nav.navigate(AppRoute.Nodes) },
            onProfile = { nav.navigate(AppRoute.Profile) },
            onRefresh = { vm.refresh() },
            onBilling = { openBilling(activity, state = snap) })
        }
        composable(AppRoute.Nodes) {
          NodeListScreen(nodes = snap.nodes, selectedId = snap.selectedNodeId, onSelect = { vm.selectNode(it); nav.popBackStack() }, onBack = { nav.popBackStack() }, latencyMs = latencies, probing = latencyProbing)
        }
        composable(AppRoute.Profile) {
          ProfileScreen(profile = snap.profile, onBack = { nav.popBackStack() }, onBilling = { openBilling(activity, state = snap) })
        }
      }
    }
    // Full-screen block over the whole app while an update blocks connecting.
    if (updateState.blocksConnect) {
      ForcedUpdateScreen(state = updateState, busy = updateBusy, onUpdate = { applyUpdate() }, onBilling = { openBilling(activity, state = snap) })
    }
    }
  }
}

private fun openBilling(activity: MainActivity, state: SessionSnapshot) { activity.openUrl(state.billingWebUrl) }
