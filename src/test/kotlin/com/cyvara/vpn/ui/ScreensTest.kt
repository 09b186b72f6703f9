/*
 * Launches MainActivity under Robolectric with a Compose test rule and drives its screens by
 * visible text, against a StubServer and the AppContainer that freshApp builds for it. Each test
 * first registers an account through the container's session, then clicks and types through
 * sign-in, node picking, billing, settings or the node list. It asserts on the UI and on the
 * session snapshot. The w400dp-h2000dp qualifier gives a tall screen, and performScrollTo reaches
 * items further down.
 */
package com.cyvara.vpn.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.AppContainer
import com.cyvara.vpn.MainActivity
import com.cyvara.vpn.VpnApp
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.freshApp
import com.cyvara.vpn.stub.StubServer
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screens as the app joins them (MainActivity, its routes, the real AppContainer) against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScreensTest {
    /**
     * createEmptyComposeRule starts no activity itself, so each test launches MainActivity with
     * ActivityScenario and closes it through use.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StubServer()
    /**
     * One container per test instance; tests reach its session directly to set up accounts and
     * read the snapshot.
     */
    private val container: AppContainer = freshApp(server)

    @After
    fun stop() = server.stop()

    /**
     * Waits up to 10 s for a node whose whole text equals text, for screens that change after
     * network calls.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /**
     * Registers with a fixed password, leaving the session signed in before the activity starts.
     */
    private fun signedUp(email: String) = runBlocking { container.session.register(email, "secret-123") }

    @Test
    fun signInRefusesAnEmptyPasswordThenLandsOnHome() {
        signedUp("signin@example.com")
        // Logging out makes the activity open on the sign-in screen.
        runBlocking { container.session.logout() }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("邮箱").performTextInput("signin@example.com")
            // With only the email typed, the button is disabled and the click must not sign in.
            rule.onNodeWithText("登录").assertIsNotEnabled().performClick()
            rule.onNodeWithText("密码").performTextInput("secret-123")
            rule.onNodeWithText("登录").performClick()
            waitFor("管理订阅")
            // The email field is gone, so the sign-in screen has been left.
            rule.onNodeWithText("邮箱").assertDoesNotExist()
        }
    }

    @Test
    fun connectAsksForANodeFirstThenTheListFiltersAndThePickFailsTheEntitlementCheck() {
        signedUp("nodes@example.com")
        // A new account is unpaid: with a node picked, the connect stops at the entitlement check.
        val unpaid = "尚未订阅，请选择时长套餐"
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("尚未选择节点").assertExists()
            // With no node selected, connect opens the node list instead of connecting.
            rule.onNodeWithText("连接").performClick()
            waitFor("Frankfurt 1")
            // The header counts the verified nodes, three from the StubServer.
            rule.onNodeWithText("3 个已验证节点").assertExists()
            // Typing tok filters by name and hides Frankfurt 1.
            rule.onNodeWithText("搜索节点名称", substring = true).performTextInput("tok")
            rule.onNodeWithText("Frankfurt 1").assertDoesNotExist()
            rule.onNodeWithText("Tokyo 1").performClick()
            // Picking a node returns to home, which shows the account's unpaid subscription line.
            waitFor("订阅：未订阅")
            rule.onNodeWithText("Tokyo 1").assertExists()
            // The unpaid error appears only once connect is pressed, not when a node is picked.
            rule.onNodeWithText(unpaid).assertDoesNotExist()
            rule.onNodeWithText("连接").performClick()
            waitFor(unpaid)
            assertEquals(ConnectionPhase.Disconnected, container.session.snapshot.value.connection)
        }
    }

    @Test
    fun manageSubscriptionOpensTheBillingUrl() {
        signedUp("billing@example.com")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("管理订阅").performClick()
            // Robolectric records started activities rather than running them; the next one must
            // be an ACTION_VIEW intent for billing under the server's https base.
            val intent = shadowOf(ApplicationProvider.getApplicationContext<VpnApp>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse("${server.httpsBase}/billing"), intent.data)
        }
    }

    @Test
    fun settingsSavesAChangedBaseUrl() {
        signedUp("settings@example.com")
        // The server's own port under host localhost with the /api/v1/ path, so testing before the
        // save reaches a live server.
        val moved = "https://localhost:${URI(server.httpsBase).port}/api/v1/"
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("设置").performClick()
            rule.onNodeWithText("高级服务配置").performScrollTo().performClick()
            rule.onNodeWithText("Base URL").performScrollTo().performTextReplacement(moved)
            rule.onNodeWithText("测试并保存").performScrollTo().performClick()
            // Another server signs the user out, back to sign-in.
            waitFor("邮箱")
            // The typed value already ends in a slash, so the saved baseUrl is expected to equal
            // it exactly.
            assertEquals(moved, container.session.snapshot.value.baseUrl)
        }
    }

    @Test
    fun settingsShowsTheReferralCardAndTheLicencesAndKeepsTheChosenModesAndChannel() {
        signedUp("modes@example.com")
        // Only the first line of the bundled notices asset is read; the licences screen must show
        // it somewhere in its text.
        val notices = ApplicationProvider.getApplicationContext<VpnApp>().assets
            .open("THIRD_PARTY_NOTICES.txt").bufferedReader().use { it.readLine() }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("设置").performClick()
            // The account's card from referrals/me.
            rule.onNodeWithText("${server.httpsBase}/r/", substring = true).assertExists()
            rule.onNodeWithText("智能分流").performScrollTo().performClick()
            // The transport option is found by the enum's own Chinese label.
            rule.onNodeWithText(TransportMode.WIREGUARD.labelZh).performScrollTo().performClick()
            // Choosing Beta shows the channel note, which is awaited before moving on.
            rule.onNodeWithText("Beta").performScrollTo().performClick()
            waitFor("当前是 beta。稳定版是默认通道。")
            rule.onNodeWithText("开源许可").performScrollTo().performClick()
            rule.onNodeWithText(notices, substring = true).assertExists()
        }
        // The next start of the app keeps the choices.
        val restarted = freshApp(server, keepData = true)
        // The container above was built by freshApp with keepData = true on the same stored
        // settings, so mode, transport and channel must carry over.
        assertEquals(ProductMode.SMART, restarted.session.snapshot.value.productMode)
        assertEquals(TransportMode.WIREGUARD, restarted.session.snapshot.value.transportMode)
        assertEquals("beta", restarted.updates.channel())
    }

    @Test
    fun theNodeListKeepsFavouritesFirstFiltersThemAndSortsByTheProbedLatency() {
        signedUp("probe@example.com")
        // Node rows are the clickable nodes whose text contains " 1"; order() returns each row's
        // first text in display order.
        fun order() = rule.onAllNodes(hasText(" 1", substring = true) and hasClickAction()).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].first().text }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("选择节点").performClick()
            waitFor("Frankfurt 1")
            // The initial order is Frankfurt 1, Tokyo 1, Singapore 1.
            assertEquals(listOf("Frankfurt 1", "Tokyo 1", "Singapore 1"), order())
            // The third star, Singapore 1's, makes it a favourite, which moves it to the top while
            // the others keep their order.
            rule.onAllNodesWithText("☆ 收藏")[2].performClick()
            assertEquals(listOf("Singapore 1", "Frankfurt 1", "Tokyo 1"), order())
            // The favourites-only filter leaves Singapore 1 alone; the second click turns it off
            // again.
            rule.onNodeWithText("仅收藏").performClick()
            assertEquals(listOf("Singapore 1"), order())
            rule.onNodeWithText("仅收藏").performClick()
            // The stand-in's node host serves nothing on the probed TCP port.
            rule.onNodeWithText("TCP 测速").performClick()
            // All three probes must end unreachable before sorting.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("TCP 不可达", substring = true).fetchSemanticsNodes().size == 3 }
            // Unreachable alike, the nodes fall back to their ids' order.
            rule.onNodeWithText("按延迟排序").performClick()
            // With equal results the sort falls back to the ids: frankfurt-1, singapore-1,
            // tokyo-1, unlike the initial order.
            assertEquals(listOf("Frankfurt 1", "Singapore 1", "Tokyo 1"), order())
        }
    }
}
