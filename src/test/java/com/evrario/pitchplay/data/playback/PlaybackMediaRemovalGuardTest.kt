/*
 * Checks that the media removal guard, once attached to a player, refuses to remove whatever that
 * player has loaded, whether it is named by media id or by canonical file path. A refused unlink
 * throws IllegalStateException before its removal block runs. Other songs pass, and after detach
 * nothing is guarded.
 */
package com.evrario.pitchplay.data.playback

import android.app.Application
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackMediaRemovalGuardTest {
    @Test
    fun refusesToRemoveTheCurrentSongByIdOrFileAndAllowsOthers() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The file is never created; only its canonical path is compared.
        val file = File(app.filesDir, "audio/a.m4a")
        val player = ExoPlayer.Builder(app).build()
        player.setMediaItem(MediaItem.Builder().setMediaId("a").setUri(Uri.fromFile(file)).build())
        PlaybackMediaRemovalGuard.attach(player)
        try {
            // Two cases: the playing id with no paths, then no ids with the playing file's
            // canonical path.
            for ((ids, paths) in listOf(setOf("a") to emptySet(), emptySet<String>() to setOf(file.canonicalPath))) {
                var ran = false
                try {
                    PlaybackMediaRemovalGuard.unlink(ids, paths) { ran = true; true }
                    fail("removal of the playing song was allowed")
                } catch (expected: IllegalStateException) {
                }
                // The removal lambda never ran, so nothing was deleted before the refusal.
                assertFalse(ran)
            }
            // check passes without throwing for song b and its own file, and unlink of b runs its
            // block and returns its true.
            PlaybackMediaRemovalGuard.check(setOf("b"), setOf(File(app.filesDir, "audio/b.m4a").canonicalPath))
            assertTrue(PlaybackMediaRemovalGuard.unlink(setOf("b"), emptySet()) { true })
        } finally {
            // Detaching in finally keeps a failed assertion from leaving the guard attached to a
            // released player.
            PlaybackMediaRemovalGuard.detach(player)
            player.release()
        }
        // Once the player is detached nothing is protected.
        assertEquals(true, PlaybackMediaRemovalGuard.unlink(setOf("a"), emptySet()) { true })
    }
}
