/*
 * Supplies the sign-in destination's composable body, wiring the view model's login, register and
 * settings actions into the auth screen.
 */
package com.cyvara.vpn

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.ui.VpnViewModel
import com.cyvara.vpn.ui.auth.AuthScreen

/**
 * States are read inside the lambda, so each recomposition sees current values; settings saves
 * pass null as the middle argument.
 */
internal fun authRoute(
    vm: VpnViewModel,
    session: State<SessionSnapshot>,
    busy: State<Boolean>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AuthScreen(
        snapshot = session.value,
        isLoading = busy.value,
        onLogin = vm::login,
        onRegister = vm::register,
        onSaveBaseUrl = { url, hmac -> vm.saveSettings(url, null, hmac) },
    )
}
