package com.evrario.pitchplay

import android.content.ComponentName
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.media3.session.MediaLibraryService
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What the phone provides before MainActivity starts: a touch screen, and PlaybackService created
 * in this process and bound when a screen asks for it (Robolectric binds nothing by itself).
 */
class PhoneRule : ExternalResource() {
    val app: PitchPlayApp get() = ApplicationProvider.getApplicationContext()
    private lateinit var serviceController: ServiceController<PlaybackService>
    val service: PlaybackService get() = serviceController.get()

    override fun before() {
        // A phone's screen is in touch mode, so nothing takes focus until it is touched.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // FileProvider keeps the roots of the first app it saw; each test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        serviceController = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
        )
    }

    override fun after() {
        serviceController.destroy()
        // The next test's app must not find this one's database instance.
        PitchPlayDatabase.closeAndClear()
    }
}

/**
 * Waits for [condition], letting the main looper's clock run (the view models' debounced writes
 * wait on it), then gives the player's own thread a moment to settle before the next step.
 */
fun ComposeTestRule.until(condition: () -> Boolean) {
    waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }
    Thread.sleep(200)
    waitForIdle()
}

fun ComposeTestRule.showing(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.inDialog(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** Writes [seconds] of silence as a mono 16-bit 8 kHz WAV, which the player reads without a codec. */
fun wav(file: File, seconds: Int): String {
    val data = 8_000 * 2 * seconds
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    file.parentFile!!.mkdirs()
    file.writeBytes(header.array() + ByteArray(data))
    return file.path
}
