package com.cyvara.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * The app's root composable: runs the shell (view model, state, VPN consent, snackbar, routes and
 * the forced-update overlay) for the hosting [MainActivity]. Links open through
 * [MainActivity.openUrl], which is what [onOpenUrl] calls.
 */
@Composable
fun CyvaRaRoot(container: AppContainer, onOpenUrl: (String) -> Unit) {
    val activity = LocalContext.current as MainActivity
    remember(container, activity) { MainActivityOnCreateContent(container, activity) }()
}
