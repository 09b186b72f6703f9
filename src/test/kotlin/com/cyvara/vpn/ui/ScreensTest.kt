package com.cyvara.vpn.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.model.NodesResponse
import com.cyvara.vpn.core.session.CachedNodes
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.SessionSnapshot
import com.cyvara.vpn.core.tunnel.TunnelState
import com.cyvara.vpn.ui.auth.AuthScreen
import com.cyvara.vpn.ui.nodes.NodeListScreen
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The screens alone, with a plain Application rather than the app's container; tall enough for the whole list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w400dp-h2000dp")
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    // The manifest lists no bare ComponentActivity, so the screen is hosted in one built directly.
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    private fun node(id: String, name: String) = Node(id = JsonPrimitive(id), name = name, host = "127.0.0.1")

    private val snapshot = SessionSnapshot(
        baseUrl = "http://127.0.0.1:8080/api/v1/", billingWebUrl = "", signedIn = true, me = null,
        nodes = CachedNodes(NodesResponse(listOf(node("n1", "Tokyo"), node("n2", "Paris"))), 0L, fromCache = false, verified = true),
        selectedNodeId = null, connection = ConnectionPhase.Disconnected, tunnelState = TunnelState.Idle, lastError = null,
    )

    @Test
    fun nodeListShowsFiltersAndPicksNodes() {
        var picked: Node? = null
        show { NodeListScreen(snapshot, {}, {}, { picked = it }, emptyMap(), false, {}) }
        rule.onNodeWithText("Paris").assertExists()
        rule.onNodeWithText("搜索节点名称", substring = true).performTextInput("tok")
        rule.onNodeWithText("Paris").assertDoesNotExist()
        rule.onNodeWithText("Tokyo").performClick()
        assertEquals("n1", picked?.stableId)
    }

    @Test
    fun signInRefusesEmptyPassword() {
        var logins = 0
        show { AuthScreen(snapshot.copy(signedIn = false), false, { _, _ -> logins++ }, { _, _ -> }, { _, _ -> }) }
        rule.onNodeWithText("邮箱").performTextInput("user@example.com")
        rule.onNodeWithText("登录").assertIsNotEnabled().performClick()
        assertEquals(0, logins)
    }
}
