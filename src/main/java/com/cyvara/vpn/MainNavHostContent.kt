/*
 * Builds the main screen body: a padded full-size box holding a navigation graph with login, home,
 * nodes and settings routes, with an optional-update banner drawn over its bottom edge. Each route
 * builds its screen from the State holders, view model and container given at construction.
 * Reading `.value` during composition makes the content recompose when those states change. The
 * settings route connects its screen's callbacks to the view model, the container's update
 * controls and the startup update scheduler.
 */
package com.cyvara.vpn

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.core.update.UpdateRequirement
import com.cyvara.vpn.core.update.UpdateSnapshot
import com.cyvara.vpn.ui.VpnViewModel
import com.cyvara.vpn.ui.settings.SettingsScreen
import com.cyvara.vpn.ui.update.OptionalUpdateBanner
import com.cyvara.vpn.update.UpdateScheduler
import kotlinx.coroutines.CoroutineScope

/** Scaffold body of MainActivity: the navigation graph with the optional-update banner on top of it. */
internal class MainNavHostContent(
  private val navController: NavHostController,
  private val snapshot: State<SessionSnapshot>,
  private val busy: State<Boolean>,
  private val vm: VpnViewModel,
  private val container: AppContainer,
  private val activity: MainActivity,
  private val vpnConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val refreshing: State<Boolean>,
  private val latency: State<Map<String, Long?>>,
  private val probing: State<Boolean>,
  private val update: State<UpdateSnapshot>,
  private val tunnelLive: Boolean,
  private val scope: CoroutineScope,
  private val updateBusy: MutableState<Boolean>
) {
  @Composable
  fun Content(padding: PaddingValues) {
    Box(modifier = Modifier.padding(padding).fillMaxSize()) {
      // The start route is picked from `signedIn` when this composes: a signed-out session starts
      // on "login", a signed-in one on "home".
      NavHost(
        navController = navController,
        startDestination = if (snapshot.value.signedIn) "home" else "login"
      ) {
        // `authRoute` returns the route's content lambda itself, so it is passed as `content`
        // instead of being wrapped in a block.
        composable("login", content = authRoute(vm, snapshot, busy))
        composable("home") {
          // A new MainActivityHomeContent is built each time this route composes, and its Content
          // receives the route's back-stack entry as `it`.
          with(MainActivityHomeContent(snapshot, vm, container, navController, activity, vpnConsent, busy, refreshing)) { Content(it) }
        }
        composable("nodes") { with(MainActivityNodesContent(navController, vm, snapshot, latency, probing)) { Content(it) } }
        // Settings uses a top-level composable function instead of a content class like the other
        // routes.
        composable("settings") { SettingsRoute(container, navController, vm, activity, snapshot, busy, update) }
      }
      // The banner is only offered for optional updates that were not dismissed, while no tunnel is up
      // and the update does not block connecting.
      if (update.value.requirement == UpdateRequirement.OPTIONAL && !update.value.dismissed && !tunnelLive && !update.value.blocksConnect) {
        // `applyUpdate` is given the MutableState itself, not only its current value, so it holds
        // the writable busy flag. The banner is aligned to the bottom of the enclosing Box.
        OptionalUpdateBanner(
          update.value,
          updateBusy.value,
          { applyUpdate(scope, updateBusy, vm, container, update) },
          { container.updates.later() },
          { container.updates.skip() },
          Modifier.align(Alignment.BottomCenter)
        )
      }
    }
  }
}

/**
 * Reads `snapshot`, `busy` and `update` once per composition and passes them on as plain values.
 */
@Composable
internal fun SettingsRoute(
  container: AppContainer,
  navController: NavHostController,
  vm: VpnViewModel,
  activity: MainActivity,
  snapshot: State<SessionSnapshot>,
  busy: State<Boolean>,
  update: State<UpdateSnapshot>
) {
  // Arguments are positional, so their order must match the SettingsScreen parameter list. Several
  // lambdas and method references sit next to each other here, and a reordering may not be caught
  // if their types line up.
  SettingsScreen(
    snapshot.value,
    container.getDeviceId(),
    { navController.popBackStack() },
    { base, billing, hmac ->
      vm.saveSettings(base, billing, hmac)
      // Navigation pops back as soon as `saveSettings` returns, so saving also closes the settings
      // screen.
      navController.popBackStack()
    },
    vm::setProductMode,
    vm::setTransportMode,
    busy.value,
    vm.pullToRefreshAction(),
    vm::logout,
    BuildConfig.SHOW_REFERRALS,
    vm::notify,
    vm::importBootstrapArmor,
    update.value.channel,
    { channel ->
      container.updates.setChannel(channel)
      // Re-run the startup update check for the newly chosen channel.
      UpdateScheduler.enqueueStartup(activity, true)
    }
  )
}
