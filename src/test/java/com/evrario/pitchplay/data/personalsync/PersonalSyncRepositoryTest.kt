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
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PersonalSyncRepositoryTest {
    private val server = ReplacementServer.start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val devices = mutableListOf<SyncDevice>()

    init {
        server.cloud.addAccount("ada", "secret")
    }

    private fun device(name: String) = SyncDevice(context, name).also { devices += it }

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
        tablet.sync.prepareEnrollment()
        val preview = tablet.sync.state.value.preview!!
        assertEquals(listOf("song1"), preview.links.map { it.id })
        assertEquals(setOf("Blue Hour", "Red Sky"), preview.remote.toSet())
        tablet.sync.confirmEnrollment(
            setOf("song1", "song3"),
            mapOf("song1" to PersonalSyncRepository.IdentityChoice(PersonalSyncRepository.ReviewMode.THEIRS, 0)),
        )
        assertEquals("Blue Hour", tablet.title("song1"))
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
        tablet.sync.syncNow()
        val song = tablet.db.songDao().getById("song1")!!
        assertEquals(listOf("Blue Hour (acoustic)", "Mira", "First line"), listOf(song.title, song.artist, song.lyrics))
        assertEquals("Private metadata synchronized. Media files remain local until media transfer is enabled.", tablet.sync.state.value.message)
    }
}
