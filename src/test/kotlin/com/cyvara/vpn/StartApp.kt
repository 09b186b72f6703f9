package com.cyvara.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the app as its host does, here under Robolectric: VpnApp,
 * its AppContainer and the real MainActivity, on a fresh install whose server setting is set to
 * the stand-in server at `-Dcyvara.server` (its HTTPS base). Writes what the screen shows to
 * target/start/screen.png and target/start/screen.txt. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = System.getProperty("cyvara.server")?.trimEnd('/')
            ?: error("Give the stand-in server's address: -Dcyvara.server=https://127.0.0.1:8443")
        val app = ApplicationProvider.getApplicationContext<VpnApp>()
        // The server setting, as a user gives it on the sign-in screen.
        runBlocking { app.container.session.updateBaseUrl("$server/api/v1/") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            Thread.sleep(2_000)
            rule.waitForIdle()
            val out = File("target/start").apply { mkdirs() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val texts = rule.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config })
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            println("Screen: ${out.absolutePath}/screen.png\n" + texts.joinToString("\n"))
        }
    }
}
