/*
 * Shows the personal sync screen for a SyncDevice named phone. It checks that opening the screen
 * lists the device's songs and a restored archive, and that the archive's review button loads a
 * restore holding that archive's songs. The device is closed after each test.
 */
package com.evrario.pitchplay.ui.personalsync

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.data.backup.CloudSyncBackup
import com.evrario.pitchplay.data.personalsync.SyncDevice
import com.evrario.pitchplay.showing
import com.evrario.pitchplay.until
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PersonalSyncScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = ReplacementServer.start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val phone = SyncDevice(context, "phone")

    @After
    fun close() = phone.close()

    @Test
    fun openingTheScreenListsSongsAndRestoredArchives() {
        runBlocking {
            server.cloud.addAccount("ada", "secret")
            phone.addSong("song1", "Blue Hour")
            phone.enroll()
            // Exports song1 and restores that export into the same database, which gives the
            // screen one restored archive with one song record.
            CloudSyncBackup.restore(phone.db, CloudSyncBackup.export(phone.db, setOf("song1")), emptySet())
        }
        compose.setContent { PersonalSyncScreen(phone.sync, onBack = {}) }
        // The screen's refresh reads the archives off the main thread.
        compose.until { compose.showing("Restored backup 1: 1 song records, 0 archived pending requests") }
        compose.onNodeWithText("Blue Hour").assertExists()
        // Its review button opens the restore review of that archive.
        compose.onNodeWithText("Review backup 1").performScrollTo().performClick()
        compose.waitUntil(5_000) { phone.sync.state.value.restore != null }
        // The review fills state.restore, whose songs must be exactly the archived song1.
        assertEquals(setOf("song1"), phone.sync.state.value.restore!!.songs.keys)
    }
}
