/*
 * Launches MainActivity on an app built by freshApp against a StubServer and checks which screen
 * shows. With no stored data, 登录 (sign-in) appears and 设置 (settings) does not. With tokens kept
 * from an earlier registration, the reverse holds.
 */
package com.cyvara.vpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.cyvara.vpn.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1, start: through VpnApp, the real AppContainer and MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StubServer()

    @After
    fun stop() = server.stop()

    @Test
    fun freshStartShowsSignIn() {
        freshApp(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("登录").assertExists()
            rule.onNodeWithText("设置").assertDoesNotExist()
        }
    }

    @Test
    fun storedTokenOpensHome() {
        // Registering through a first container stores the tokens in the app's preferences. The
        // second freshApp call, with keepData, skips clearing them, as a restart of the app would.
        runBlocking { freshApp(server).session.register("start@example.com", "secret-123") }
        freshApp(server, keepData = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("设置").assertExists()
            rule.onNodeWithText("登录").assertDoesNotExist()
        }
    }
}
