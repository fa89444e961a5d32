/*
 * Loads the metronome samples from the app's raw resources and checks that both are non-empty and
 * that the accent's peak sample is louder than the click's.
 */
package com.evrario.pitchplay.data.audio.metronome

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.data.sync.AppTestRunner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ClickSamplesTest {
    @Test
    fun loadsBothClicksFromRawResources() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The cache is cleared first so that load reads the resources instead of returning an
        // earlier result.
        ClickSamples.clearCache()
        val samples = ClickSamples.load(app)
        assertTrue(samples.accent.isNotEmpty() && samples.click.isNotEmpty())
        assertTrue(samples.accent.maxOf { it.toInt() } > samples.click.maxOf { it.toInt() })
    }
}
