/*
 * Shows any pending view-model message, suspending until the snackbar is dismissed, then marks it
 * consumed; null does nothing.
 */
package com.cyvara.vpn

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.cyvara.vpn.ui.VpnViewModel

internal suspend fun showMessageSnackbar(
    snackbar: SnackbarHostState,
    vm: VpnViewModel,
    message: State<String?>,
) {
    val text = message.value ?: return
    snackbar.showSnackbar(text)
    vm.consumeMessage()
}
