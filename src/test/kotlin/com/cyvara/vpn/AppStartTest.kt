package com.cyvara.vpn

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.stub.StubServer
import kotlinx.coroutines.cancel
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
    private val app = ApplicationProvider.getApplicationContext<VpnApp>()

    @After
    fun stop() = server.stop()

    /** A container on a fresh install, set to the stand-in's discovery config and base URL. */
    private fun container(): AppContainer {
        app.container.appScope.cancel()
        return AppContainer(app, DiscoveryConfig.parse(server.discoveryConfig()), server.apiHttpsBase)
            .also { app.container = it }
    }

    init {
        app.getSharedPreferences("cyvara", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun freshStartShowsSignIn() {
        container()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("登录").assertExists()
            rule.onNodeWithText("设置").assertDoesNotExist()
        }
    }

    @Test
    fun storedTokenOpensHome() {
        runBlocking { container().session.register("start@example.com", "secret-123") }
        container()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("设置").assertExists()
            rule.onNodeWithText("登录").assertDoesNotExist()
        }
    }
}
