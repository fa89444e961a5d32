/*
 * Checks that every setting AppPreferences exposes survives a fresh init, and that the setters
 * normalise what they are given. Each setter writes through the context. The values are read from
 * the in-memory fields, then read again after init reloads them from storage.
 */
package com.evrario.pitchplay.data.prefs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppPreferencesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun values() = with(AppPreferences) {
        listOf(lyricsFontSp.value, downloadVideoForNewSongs.value, layoutMode.value, themeMode.value,
            restoreAutoYoutube.value, restoreAutoGenius.value, deviceNickname.value, metronomeBpm.value,
            metronomeTimeSignature.value, deviceId)
    }

    @Test
    fun keepsItsValuesAcrossARestart() {
        AppPreferences.init(app)
        // The device id read after the first init must stay the same after the reload.
        val deviceId = AppPreferences.deviceId
        AppPreferences.setLyricsFontSp(app, 40)
        AppPreferences.setDownloadVideoForNewSongs(app, false)
        AppPreferences.setLayoutMode(app, LayoutMode.values().last())
        AppPreferences.setThemeMode(app, ThemeMode.values().last())
        AppPreferences.setRestoreAutoYoutube(app, false)
        AppPreferences.setRestoreAutoGenius(app, true)
        AppPreferences.setDeviceNickname(app, "  Stage left ")
        AppPreferences.setMetronomeBpm(app, 500)
        AppPreferences.setMetronomeTimeSignature(app, "6/8")
        // The expected values show the normalising: font size 40 is held at 28, BPM 500 at 240,
        // and the nickname loses its surrounding spaces.
        val expected = listOf(28, false, LayoutMode.values().last(), ThemeMode.values().last(), false, true,
            "Stage left", 240, "6/8", deviceId)
        assertEquals(expected, values())
        // The next launch loads everything from storage again.
        AppPreferences.init(app)
        // A second init must give back the same list, device id included.
        assertEquals(expected, values())
    }
}
