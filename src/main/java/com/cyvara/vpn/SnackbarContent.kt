/*
 * Provides a composable slot rendering snackbars posted to the given host state.
 */
package com.cyvara.vpn

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal fun snackbarContent(snackbar: SnackbarHostState): @Composable () -> Unit = {
    SnackbarHost(snackbar)
}
