/*
 * Builds the main activity's Compose content around one VpnViewModel made from the container's
 * session, a TCP connect probe and a bootstrap import helper. The model's flows and the
 * container's update state are collected as lifecycle-aware State objects and handed to the
 * navigation host. Effects react to app start, sign-in changes and the connection phase. An update
 * that blocks connecting tears the tunnel down and covers the app with a full-screen update
 * screen, while a deferred install is released only when no connecting phase is active. Top-level
 * helpers apply an update behind a busy flag, and start a connection by routing to node selection
 * or to the system VPN consent first when needed.
 */
package com.cyvara.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.cyvara.vpn.core.model.JavaTcpConnectProbe
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.core.update.UpdateSnapshot
import com.cyvara.vpn.ui.VpnViewModel
import com.cyvara.vpn.ui.update.ForcedUpdateScreen
import com.cyvara.vpn.update.UpdateApplyResult
import com.cyvara.vpn.vpn.GoBackendSocketProtector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainActivityOnCreateContent(private val container: AppContainer, private val activity: MainActivity) {
  @Composable
  operator fun invoke() {
    val session = container.session
    val probe = JavaTcpConnectProbe(protector = GoBackendSocketProtector())
    // The factory is consulted only when no VpnViewModel exists yet in the owner's store, so later
    // recompositions reuse the first model. remember(container) keeps the same helper while the
    // container is unchanged.
    val vm: VpnViewModel = viewModel(factory = VpnViewModel.Factory(session, probe, remember(container) { ImportBootstrapArmorRef(container) }))
    val snapState = vm.snapshot.collectAsStateWithLifecycle()
    val snap by snapState
    val busyState = vm.busy.collectAsStateWithLifecycle()
    val messageState = vm.message.collectAsStateWithLifecycle()
    val message by messageState
    val latencyState = vm.latency.collectAsStateWithLifecycle()
    val probingState = vm.probing.collectAsStateWithLifecycle()
    val refreshingState = vm.refreshing.collectAsStateWithLifecycle()
    val update = container.updates.state.collectAsStateWithLifecycle()
    val updateState by update
    val scope = rememberCoroutineScope()
    // Shared with applyUpdate and the navigation host, so every update button sees one in-flight
    // flag.
    val updateBusyState = remember { mutableStateOf(false) }
    val updateBusy by updateBusyState

    // Re-check the session every time the app comes to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.refreshOnOpen() }
    LaunchedEffect(Unit) { startupUpdateCheck(container, activity) }
    // While an update blocks connecting, drop an active tunnel; otherwise refresh once traffic flows.
    val connecting = snap.connection is ConnectionPhase.Connected ||
        snap.connection is ConnectionPhase.Limited ||
        snap.connection is ConnectionPhase.Reconnecting ||
        snap.connection is ConnectionPhase.CheckingQuota ||
        snap.connection is ConnectionPhase.CreatingSession ||
        snap.connection is ConnectionPhase.StartingTunnel ||
        snap.connection is ConnectionPhase.Switching
    // Narrower than connecting: Limited, the in-progress phases and a Connected tunnel marked
    // limited tun-only all give false.
    val trafficFlowing = snap.connection is ConnectionPhase.Connected && !snap.isLimitedTunOnly
    // Restarts whenever any key changes. For example, going from StartingTunnel to Connected keeps
    // connecting true but flips trafficFlowing to true, so the home refresh runs once.
    LaunchedEffect(updateState.blocksConnect, connecting, trafficFlowing) {
      // An install deferred while connected is handed over once the tunnel is down.
      if (!connecting) container.updateAction.installPending()
      // A blocking update takes precedence, so no refresh runs while it holds.
      if (updateState.blocksConnect) {
        disconnectIfBlocked(update, connecting, keepVpnProtected = false, vm)
      } else if (trafficFlowing) {
        // refreshHomeAction returns a function, and the trailing () invokes it at once.
        vm.refreshHomeAction()()
      }
    }
    val nav = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    // Any result other than RESULT_OK, including the user cancelling the dialog, is reported as an
    // error instead of connecting.
    val vpnLaunch = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      if (result.resultCode == Activity.RESULT_OK) vm.connect() else vm.reportError("需要授权 VPN 才能连接")
    }

    // Keyed on the message value. messageState is passed so the helper can read the current value
    // after suspending.
    LaunchedEffect(message) { showMessageSnackbar(snackbarHostState, vm, messageState) }

    // After sign-in, drop the auth screen and land in the app; after sign-out, back to sign-in.
    // Before the graph is set, and on the first run, the start route already matches the session.
    LaunchedEffect(snap.signedIn) {
      val route = nav.currentDestination?.route
      // For example, when signedIn becomes true while on "login", the route differs from "home"
      // and navigation runs. It is skipped while the route is null.
      if (route != null && route != if (snap.signedIn) "home" else "login") navigateOnSession(nav, snapState)
    }

    // The update screen is drawn after the Scaffold inside this Box, so it sits on top of it.
    Box(Modifier.fillMaxSize()) {
    Scaffold(snackbarHost = snackbarContent(snackbarHostState)) { inner ->
      MainNavHostContent(
        nav, snapState, busyState, vm, container, activity, vpnLaunch, refreshingState, latencyState, probingState,
        update, tunnelLive = connecting, scope, updateBusyState,
      ).Content(inner)
    }
    // Full-screen block over the whole app while an update blocks connecting.
    if (updateState.blocksConnect) {
      // Taps go through applyUpdate's busy guard. Contact opens the billing URL from the current
      // snapshot.
      ForcedUpdateScreen(snapshot = updateState, busy = updateBusy, onUpdate = { applyUpdate(scope, updateBusyState, vm, container, update) }, onContact = { openBilling(activity, state = snap) })
    }
    }
  }
}

private fun openBilling(activity: MainActivity, state: SessionSnapshot) { activity.openUrl(state.billingWebUrl) }

// Applies the pending update once at a time and reports failures to the user.
internal fun applyUpdate(
  scope: CoroutineScope,
  updateBusy: MutableState<Boolean>,
  vm: VpnViewModel,
  container: AppContainer,
  update: State<UpdateSnapshot>,
) {
  // The flag is checked and set synchronously, before the coroutine starts, so a second tap
  // arriving in between returns here.
  if (updateBusy.value) return
  updateBusy.value = true
  scope.launch {
    // Any exception thrown by apply is turned into Failed, so the flag below is always cleared.
    val result = runCatching { container.updateAction.apply(update.value) }.getOrDefault(UpdateApplyResult.Failed)
    updateBusy.value = false
    when (result) {
      UpdateApplyResult.NeedsInstallPermission -> vm.notify("请允许安装未知应用，然后再点更新。 Allow installs from this app, then tap Update again.")
      UpdateApplyResult.Rejected -> vm.notify("更新包校验未通过，已删除，未安装。 The file failed verification and was not installed.")
      UpdateApplyResult.Failed -> vm.notify("暂时无法更新，请稍后再试。 The update could not be completed.")
      // These results hand off to the store or the installer, so no message is shown.
      UpdateApplyResult.OpenedStore, UpdateApplyResult.HandedToInstaller -> { }
    }
  }
}

// Without a selected node, pick one first; otherwise ask for VPN permission if needed and connect.
internal fun requestConnect(
  container: AppContainer,
  nav: NavHostController,
  activity: MainActivity,
  vpnLaunch: ManagedActivityResultLauncher<Intent, ActivityResult>,
  vm: VpnViewModel,
  snapshot: State<SessionSnapshot>,
) {
  // A blocking update ends the call before any navigation or permission prompt.
  if (container.updates.blocksConnect()) return
  if (snapshot.value.selectedNodeId == null) {
    nav.navigate("nodes")
    return
  }
  // prepare returns null once the user has already granted consent. Otherwise its intent goes
  // through vpnLaunch, whose callback connects on approval.
  val intent = VpnService.prepare(activity)
  if (intent != null) vpnLaunch.launch(intent) else vm.connect()
}
