/*
 * Routes signed-in sessions to home, dropping login from the back stack; otherwise navigates to
 * login, popping inclusively up to destination id 0.
 */
package com.cyvara.vpn

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvara.vpn.core.session.SessionSnapshot

internal suspend fun navigateOnSession(nav: NavHostController, session: State<SessionSnapshot>) {
    if (session.value.signedIn) nav.navigate("home") {
        popUpTo("login") { inclusive = true }
    } else {
        nav.navigate("login") {
            popUpTo(0) { inclusive = true }
        }
    }
}
