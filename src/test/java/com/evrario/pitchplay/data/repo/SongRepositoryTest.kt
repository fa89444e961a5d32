/*
 * Exercises SongRepository on the app's database through Library. It covers editing song fields,
 * ordering, deleting songs along with media files no other song uses, and normalising tags. It
 * also covers keeping jump points, merging a redownload into an existing song, counting plays, and
 * refusing media deletion inside a transaction. Songs enter through mergeDownloadedMedia as the
 * downloader would add them, and every check reads back through the repository's own getters and
 * flows.
 */
package com.evrario.pitchplay.data.repo

import com.evrario.pitchplay.data.db.JumpPoint
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SongRepositoryTest {
    private val lib = Library()
    private val repo = lib.repo

    @After fun close() = lib.close()

    @Test
    fun keepsALibraryOfSongs() = runBlocking {
        val dir = File(lib.app.filesDir, "audio").apply { mkdirs() }
        val own = File(dir, "a.m4a").apply { writeText("a") }
        val shared = File(dir, "shared.m4a").apply { writeText("s") }
        // Song a owns its audio file alone; b and c share one file, which the deletes below must
        // keep until its last user is gone.
        repo.mergeDownloadedMedia(downloaded("a", audioPath = own.path))
        repo.mergeDownloadedMedia(downloaded("b", audioPath = shared.path))
        repo.mergeDownloadedMedia(downloaded("c", audioPath = shared.path))

        // updateMetadata sets the title and sets the artist to null.
        repo.updateMetadata("a", "New title", null)
        repo.updatePitch("a", -3)
        repo.updateSpeed("a", 85)
        repo.updateMetronome("a", 96, "3/4")
        repo.updateLyrics("a", "la la", "manual")
        val a = repo.getSong("a")!!
        assertEquals(listOf("New title", null, -3, 85, 96, "3/4", "la la", "manual"),
            listOf(a.title, a.artist, a.pitchSemitones, a.speedPercent, a.metronomeBpm, a.metronomeTimeSig, a.lyrics, a.lyricsSource))
        // Edits stamp lastModifiedAt.
        assertNotNull(a.lastModifiedAt)

        // Before any reorder the songs come back in insertion order; persistOrder then fixes the
        // given order.
        assertEquals(listOf("a", "b", "c"), repo.observeSongs().first().map { it.id })
        repo.persistOrder(listOf("c", "a", "b"))
        assertEquals(listOf("c", "a", "b"), repo.observeSongs().first().map { it.id })

        // The expected result's middle value is 1 when the song's file was removed and 0 when
        // another song still used it; deleting a song that is already gone yields false.
        assertEquals(SongRepository.MediaDeletionResult(true, 1, false), repo.deleteWithUnreferencedMedia("a"))
        assertFalse(own.exists())
        // The file that song c still plays survives the delete of song b.
        assertEquals(SongRepository.MediaDeletionResult(true, 0, false), repo.deleteWithUnreferencedMedia("b"))
        assertTrue(shared.exists())
        assertEquals(SongRepository.MediaDeletionResult(true, 1, false), repo.deleteWithUnreferencedMedia("c"))
        assertFalse(shared.exists())
        assertEquals(SongRepository.MediaDeletionResult(false), repo.deleteWithUnreferencedMedia("c"))
        assertTrue(repo.getAllSongs().isEmpty())
    }

    @Test
    fun tagsSongs() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        repo.mergeDownloadedMedia(downloaded("b"))
        // As the expected names show, case folds, the double underscore becomes one hyphen, and
        // surrounding spaces and trailing punctuation go, so both spellings land on rock-classics
        // and !!! yields no tag at all.
        repo.addTagToSong("a", "  Rock__Classics! ")
        repo.addTagToSong("b", "ROCK-classics")
        repo.addTagToSong("a", "Live")
        repo.addTagToSong("a", "!!!")
        assertEquals(listOf("live", "rock-classics"), repo.getUsedTags().map { it.name })
        assertEquals(listOf("a", "b"), repo.getSongsForTag("rock-classics").map { it.id })

        // Removing a tag from its only song drops it from the used tags.
        repo.removeTagFromSong("a", repo.getUsedTags().first { it.name == "live" }.id)
        assertEquals(listOf("rock-classics"), repo.getUsedTags().map { it.name })

        // The first list is added and the second removed; Jazz and jazz collapse to one tag, and
        // rock-classics leaves b but stays on a.
        repo.setTagsForSong("b", listOf("Jazz", "jazz"), listOf("rock-classics"))
        assertEquals(mapOf("a" to listOf("rock-classics"), "b" to listOf("jazz")), repo.getAllSongTagsMap())
        assertEquals(listOf("jazz", "rock-classics"), repo.observeUsedTags().first().map { it.name })
    }

    @Test
    fun keepsJumpPoints() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        repo.addJumpPoint("a", 30_000, "Verse")
        // Points come back sorted by position, not by insertion order.
        repo.addJumpPoint("a", 10_000, "Intro")
        val (intro, verse) = repo.getJumpPoints("a")
        assertEquals(listOf("Intro", "Verse"), listOf(intro.label, verse.label))

        repo.updateJumpPointLabel(verse, "Chorus")
        repo.deleteJumpPoint(intro)
        // setJumpPoints replaces the whole set and stores the points under a, whatever songId they
        // carry.
        repo.setJumpPoints("a", listOf(
            JumpPoint(songId = "x", positionMs = 30_000, label = "Chorus"),
            JumpPoint(songId = "x", positionMs = 50_000, label = "Outro"),
        ))
        val points = repo.getJumpPoints("a")
        assertEquals(listOf("Chorus" to 30_000L, "Outro" to 50_000L), points.map { it.label to it.positionMs })
        // The unchanged marker keeps its local id.
        assertEquals(verse.id, points[0].id)
        // An empty list removes every point.
        repo.setJumpPoints("a", emptyList())
        assertTrue(repo.getJumpPoints("a").isEmpty())
    }

    @Test
    fun redownloadKeepsTagsAndJumpPoints() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        repo.addTagToSong("a", "rock")
        repo.addJumpPoint("a", 10_000, "Intro")
        repo.updatePitch("a", 2)
        // The redownload updates audioPath but keeps the pitch, tags and jump points set on the
        // first copy.
        repo.mergeDownloadedMedia(downloaded("a", audioPath = "/new/a.m4a"))
        val a = repo.getSong("a")!!
        assertEquals("/new/a.m4a" to 2, a.audioPath to a.pitchSemitones)
        assertEquals(mapOf("a" to listOf("rock")), repo.getAllSongTagsMap())
        assertEquals(listOf("Intro"), repo.getJumpPoints("a").map { it.label })
    }

    @Test
    fun recordPlaybackCountsPlaysAndKeepsTheLatestTime() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        repo.addTagToSong("a", "rock")
        repo.recordPlayback("a", 5_000)
        // An older time still counts a play but does not move lastPlayedAt back; an unknown id is
        // ignored without error.
        repo.recordPlayback("a", 3_000)
        repo.recordPlayback("missing", 6_000)
        val a = repo.getSong("a")!!
        assertEquals(2 to 5_000L, a.playCount to a.lastPlayedAt)
        assertEquals(mapOf("a" to listOf("rock")), repo.getAllSongTagsMap())
    }

    @Test
    fun mediaDeletionRefusesToRunInsideATransaction() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        // Media deletion inside a transaction throws IllegalStateException and leaves the song row
        // in place.
        val error = runCatching { repo.inTransaction { repo.deleteWithUnreferencedMedia("a") } }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertNotNull(repo.getSong("a"))
    }
}
