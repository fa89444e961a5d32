package com.evrario.pitchplay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.evrario.pitchplay.data.sync.AppTestRunner
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ReplacementServer

/**
 * The start command (README): starts the replacement server, then MainActivity as a phone starts
 * it — PitchPlayApp from the manifest, its content providers first — and writes the texts of the
 * first screen to target/start-app/screen.txt and a picture of it to target/start-app/screen.png.
 *
 *     mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false && cat target/start-app/screen.txt
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    private val server = ReplacementServer.start()
    private val phone = PhoneRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(rule)

    @Test
    fun start() {
        rule.waitForIdle()
        val out = File("target/start-app").apply { mkdirs() }
        val texts = mutableListOf("Replacement server on ${server.address.hostAddress} for ${server.hosts.joinToString()}")
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { texts += it }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        // Robolectric's PixelCopy draws the window with its native renderer.
        val window = rule.activity.window
        val picture = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = -1
        PixelCopy.request(window, picture, { copied = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(copied == PixelCopy.SUCCESS) { "PixelCopy failed: $copied" }
        File(out, "screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
