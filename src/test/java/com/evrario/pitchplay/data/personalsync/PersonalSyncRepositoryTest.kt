/*
 * Tests PersonalSyncRepository across several SyncDevice instances, each with its own database,
 * all sharing the "ada" account on the replacement cloud server. Tests cover enrollment, two-way
 * sync, pausing a song, legacy migration, per-field and song-order conflict review, history undo,
 * backup restore, a stale enrollment and a dropped connection. Assertions read device state from
 * sync.state.value and the song DAO, and server state from account snapshots. Every device made
 * through device() is recorded so close() can release it after each test.
 */
package com.evrario.pitchplay.data.personalsync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.evrario.pitchplay.data.backup.CloudSyncBackup
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.IdentityChoice
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.OrderSelection
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.ReviewMode
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.ReviewSelection
import com.google.gson.JsonParser
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PersonalSyncRepositoryTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own replacement server.
     */
    private val server = ReplacementServer.start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val devices = mutableListOf<SyncDevice>()

    init {
        // The account exists before any device signs in.
        server.cloud.addAccount("ada", "secret")
    }

    private fun device(name: String) = SyncDevice(context, name).also { devices += it }

    /**
     * Reads one song from the account's current server snapshot.
     */
    private fun serverSong(id: String) = server.cloud.snapshot("ada").getAsJsonObject("songs").getAsJsonObject(id)

    @After
    fun close() = devices.forEach { it.close() }

    @Test
    fun enrollmentUploadsSongsAndLinksTheOnesAlreadyOnTheServer() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour"); addSong("song2", "Red Sky", 1) }
        phone.enroll()
        assertEquals("Blue Hour", serverSong("song1")["title"].asString)
        // The tablet has its own copy of song1 and one song of its own.
        val tablet = device("tablet").apply { addSong("song1", "blue hour (live)"); addSong("song3", "Green", 2) }
        tablet.accounts.signIn("ada", "secret", "Tablet")
        // Preparing enrollment matches song1 by id as a link and lists the titles already on the
        // server as remote.
        tablet.sync.prepareEnrollment()
        val preview = tablet.sync.state.value.preview!!
        assertEquals(listOf("song1"), preview.links.map { it.id })
        assertEquals(setOf("Blue Hour", "Red Sky"), preview.remote.toSet())
        // THEIRS takes the server's "Blue Hour" over the tablet's local title. song3, which exists
        // only locally, is uploaded.
        tablet.sync.confirmEnrollment(
            setOf("song1", "song3"),
            mapOf("song1" to PersonalSyncRepository.IdentityChoice(PersonalSyncRepository.ReviewMode.THEIRS, 0)),
        )
        assertEquals("Blue Hour", tablet.title("song1"))
        // song2 exists only on the server and arrives on the tablet through enrollment.
        assertEquals("Red Sky", tablet.title("song2"))
        assertEquals("Green", serverSong("song3")["title"].asString)
        assertEquals(setOf("song1", "song2", "song3"), tablet.sync.state.value.songs.map { it.id }.toSet())
    }

    @Test
    fun syncNowSendsLocalEditsAndBringsInOtherDevicesEdits() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour"); enroll() }
        val tablet = device("tablet").apply { enroll() }
        phone.songs.updateMetadata("song1", "Blue Hour (acoustic)", "Mira")
        phone.songs.updateLyrics("song1", "First line", "manual")
        phone.sync.syncNow()
        assertEquals("Blue Hour (acoustic)", serverSong("song1")["title"].asString)
        // The phone pushes its edits first, so the tablet's sync brings in title, artist and
        // lyrics together.
        tablet.sync.syncNow()
        val song = tablet.db.songDao().getById("song1")!!
        assertEquals(listOf("Blue Hour (acoustic)", "Mira", "First line"), listOf(song.title, song.artist, song.lyrics))
        assertEquals("Private metadata synchronized. Media files remain local until media transfer is enabled.", tablet.sync.state.value.message)
    }

    @Test
    fun pausedSongKeepsItsEditsUntilResumed() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour"); enroll() }
        // While the song is paused, local edits stay on the device and are not sent.
        phone.sync.setSongEnabled("song1", false)
        assertFalse(phone.sync.state.value.songs.single().enabled)
        phone.songs.updateMetadata("song1", "Edited while paused", null)
        phone.sync.syncNow()
        assertEquals("Blue Hour", serverSong("song1")["title"].asString)
        // Resuming the song sends the edit held back while it was paused.
        phone.sync.setSongEnabled("song1", true)
        phone.sync.syncNow()
        assertEquals("Edited while paused", serverSong("song1")["title"].asString)
        assertTrue(phone.sync.state.value.songs.single().enabled)
    }

    @Test
    fun legacyAccountIsMigratedAfterItsReview() = runBlocking {
        // The legacy library uses jumpPoints, a tag with a trailing space and a playCount of 5.
        server.cloud.addLegacyLibrary("ada", JsonParser.parseString(
            """{"old1": {"title": "Old Song", "jumpPoints": [{"positionMs": 1000, "label": "Intro"}],
               "tags": ["Rock "], "playCount": 5, "playEvents": {}, "sortOrder": 0}}""",
        ).asJsonObject)
        val phone = device("phone")
        phone.accounts.signIn("ada", "secret", "Phone")
        phone.sync.prepareEnrollment()
        val legacy = phone.sync.state.value.legacy!!
        assertEquals(listOf("Old Song"), legacy.songs.map { it.title })
        // The mapping text shows the original tag, trailing space included, then the normalized
        // tag "rock".
        assertEquals(listOf("Rock  → rock"), legacy.songs.single().tagMappings)
        // The chosen baseline of 7 is what the server keeps as the play count, not the legacy 5.
        phone.sync.confirmLegacyMigration(mapOf("old1" to 7L))
        assertNull(phone.sync.state.value.legacy)
        val song = serverSong("old1")
        assertEquals(7, song.getAsJsonObject("playBaseline")["count"].asInt)
        // Legacy jumpPoints end up as markers on the server.
        assertEquals("Intro", song.getAsJsonObject("markers").entrySet().single().value.asJsonObject["label"].asString)
        // The migrated library now enrolls like any other.
        phone.sync.prepareEnrollment()
        // After migration, the song is listed as remote like any other server song.
        assertEquals(listOf("Old Song"), phone.sync.state.value.preview!!.remote)
    }

    @Test
    fun conflictingEditsAreResolvedPerSongAndField() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour"); enroll() }
        val tablet = device("tablet").apply { enroll() }
        tablet.songs.updateMetadata("song1", "Tablet title", null)
        tablet.songs.updateLyrics("song1", "Tablet lyrics", "manual")
        tablet.sync.syncNow()
        phone.songs.updateMetadata("song1", "Phone title", null)
        phone.sync.syncNow()
        // The phone's title edit meets the tablet's earlier one: the server keeps the tablet's
        // title and the phone counts one conflict.
        assertEquals(1, phone.sync.state.value.conflicts)
        assertEquals("Tablet title", serverSong("song1")["title"].asString)
        phone.sync.prepareReview()
        val review = phone.sync.state.value.review!!
        // The review lists every field where the phone and server differ, not only the field the
        // phone edited.
        assertEquals(setOf("title", "lyrics", "lyricsSource"), review.songs.single().fields.map { it.key }.toSet())
        // Mine for the title, theirs for everything else.
        phone.sync.confirmReview(mapOf("song1" to ReviewSelection(ReviewMode.MERGE, setOf("title"))), null)
        assertEquals("Phone title", phone.title("song1"))
        assertEquals("Tablet lyrics", phone.db.songDao().getById("song1")!!.lyrics)
        // After the merged result syncs, no conflict remains and the server holds both chosen
        // values.
        phone.sync.syncNow()
        assertEquals(0, phone.sync.state.value.conflicts)
        assertEquals("Phone title", serverSong("song1")["title"].asString)
        assertEquals("Tablet lyrics", serverSong("song1")["lyrics"].asString)
    }

    @Test
    fun songOrderConflictTakesTheReviewedOrder() = runBlocking {
        val phone = device("phone").apply { addSong("a", "A"); addSong("b", "B", 1); addSong("c", "C", 2); enroll() }
        val tablet = device("tablet").apply { enroll() }
        tablet.songs.persistOrder(listOf("c", "a", "b"))
        tablet.sync.syncNow()
        phone.songs.persistOrder(listOf("b", "a", "c"))
        phone.sync.syncNow()
        phone.sync.prepareReview()
        val order = phone.sync.state.value.review!!.order!!
        // The review shows the phone's order and the server's order side by side.
        assertEquals(listOf("b", "a", "c") to listOf("c", "a", "b"), order.local to order.server)
        // No song conflicts exist, so only the order selection is given.
        phone.sync.confirmReview(emptyMap(), OrderSelection(ReviewMode.MINE))
        phone.sync.syncNow()
        assertEquals(listOf("b", "a", "c"), server.cloud.snapshot("ada").getAsJsonArray("order").map { it.asString })
        tablet.sync.syncNow()
        // The tablet takes the reviewed order once it syncs, as seen by sorting on sortOrder.
        assertEquals(listOf("b", "a", "c"), tablet.db.songDao().getAll().sortedBy { it.sortOrder }.map { it.id })
    }

    @Test
    fun historyVersionIsInspectedAndUndoneAsANewRevision() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour"); enroll() }
        phone.songs.updateMetadata("song1", "Second", null)
        phone.sync.syncNow()
        phone.sync.loadHistory("song1")
        val entries = phone.sync.state.value.history!!.entries
        // Here the last history entry holds the title from before the edit.
        phone.sync.inspectHistory(entries.last().revision)
        assertEquals("Blue Hour", phone.sync.state.value.history!!.detail!!.getAsJsonObject("fields")["title"].asString)
        // "Versions" goes back from the detail to the list.
        phone.sync.showHistoryVersions()
        assertNull(phone.sync.state.value.history!!.detail)
        phone.sync.inspectHistory(entries.last().revision)
        // The undo preview shows the old value under changes and the present local value under
        // currentLocal.
        phone.sync.previewHistoryUndo(setOf("title"))
        val preview = phone.sync.state.value.history!!.preview!!
        assertEquals("Blue Hour", preview.getAsJsonObject("changes")["title"].asString)
        assertEquals("Second", preview.getAsJsonObject("currentLocal")["title"].asString)
        phone.sync.confirmHistoryUndo()
        phone.sync.syncNow()
        assertEquals("Blue Hour", serverSong("song1")["title"].asString)
        assertEquals("Blue Hour", phone.title("song1"))
        phone.sync.loadHistory("song1")
        // Undoing adds a new revision instead of removing the old ones, so the history grows by
        // one.
        assertEquals(entries.size + 1, phone.sync.state.value.history!!.entries.size)
    }

    @Test
    fun restoredBackupIsReviewedAndSelectedSongsReconciled() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour"); addSong("song2", "Red Sky", 1); enroll() }
        // The backup holds both songs as they were when the phone enrolled.
        val archive = CloudSyncBackup.export(phone.db, setOf("song1", "song2"))
        // A new phone restored from that backup, with a local edit made since.
        val restored = device("restored").apply { addSong("song1", "Blue Hour (restored)"); addSong("song2", "Red Sky", 1) }
        CloudSyncBackup.restore(restored.db, archive, emptySet())
        restored.accounts.signIn("ada", "secret", "New phone")
        restored.sync.refreshLocal()
        // After refreshLocal, the restored archive is listed and matched to the signed-in owner.
        val listed = restored.sync.state.value.archives.single()
        assertTrue(listed.sameOwner)
        restored.sync.prepareRestoreActivation(listed.id)
        assertEquals(setOf("song1", "song2"), restored.sync.state.value.restore!!.songs.keys)
        // Only the activated song goes to review; song2 stays out of sync.
        restored.sync.confirmRestoreActivation(setOf("song1"))
        assertEquals(listOf("song1"), restored.sync.state.value.review!!.songs.map { it.id })
        // MINE keeps the restored device's local title, which the next sync sends to the server.
        restored.sync.confirmReview(mapOf("song1" to ReviewSelection(ReviewMode.MINE)), null)
        restored.sync.syncNow()
        assertEquals("Blue Hour (restored)", serverSong("song1")["title"].asString)
        assertEquals(listOf("song1" to true), restored.sync.state.value.songs.map { it.id to it.enabled })
    }

    @Test
    fun enrollmentIsRefusedWhenTheLocalLibraryChangedAfterReview() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour") }
        phone.accounts.signIn("ada", "secret", "Phone")
        phone.sync.prepareEnrollment()
        // A song added after the review makes the library differ from what was reviewed, so
        // enrollment is refused and nothing is uploaded.
        phone.addSong("song2", "Added after review", 1)
        phone.sync.confirmEnrollment(setOf("song1"), emptyMap())
        assertEquals("The local library changed; review enrollment again", phone.sync.state.value.message)
        assertEquals(0, server.cloud.snapshot("ada").getAsJsonObject("songs").size())
    }

    @Test
    fun anInterruptedSyncFinishesOnRetry() = runBlocking {
        val phone = device("phone").apply { addSong("song1", "Blue Hour"); enroll() }
        phone.songs.updateMetadata("song1", "Edited", null)
        // Same database, a client whose connection drops right after the server applied the first operation.
        var dropped = false
        val https = PersonalSyncHttpsTransport()
        // The client sends each request through the real transport and only then throws, so the
        // server has applied the operation while this client sees a failure.
        val flaky = PersonalSyncRepository(phone.db, phone.accounts, PersonalSyncClient(phone.accounts) { path, token, generation, body ->
            https.request(path, token, generation, body).also {
                // The drop happens only on the first operations call, because the flag is set
                // before throwing.
                if (path == "/api/v2/library/operations" && !dropped) { dropped = true; throw java.io.IOException("Connection reset") }
            }
        })
        flaky.syncNow()
        assertEquals("Connection reset", flaky.state.value.message)
        // The device's own repository shares the same database and finishes the interrupted sync.
        phone.sync.syncNow()
        assertEquals("Edited", serverSong("song1")["title"].asString)
        // Every private operation the server captured for the bound user ends as receipted or
        // superseded.
        assertTrue(phone.db.cloudSyncDao().operations(PersonalSyncCapture.SERVER, phone.accounts.state.value.boundUserId!!, "private")
            .all { it.state in setOf("receipted", "superseded") })
    }
}
