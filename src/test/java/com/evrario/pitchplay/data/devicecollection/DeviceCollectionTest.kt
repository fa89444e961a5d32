/*
 * Tests the per-account set of songs a device shows, driven through a real Library and its devices
 * member. The cases cover seeding the set from songs stored before it existed, adding newly merged
 * downloads, and explicit show or hide choices checked against the expected owner. They also cover
 * reordering only the visible songs. Most assertions go through selected(), which refreshes before
 * reading state.
 */
package com.evrario.pitchplay.data.devicecollection

import com.evrario.pitchplay.data.repo.Library
import com.evrario.pitchplay.data.repo.downloaded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceCollectionTest {
    /**
     * One Library per test instance, so userId changes made on lib are what devices sees as the
     * current account.
     */
    private val lib = Library()
    private val devices = lib.devices
    /**
     * Only start() uses this scope, and close() cancels it so work launched there ends with the
     * test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @After fun close() {
        scope.cancel()
        lib.close()
    }

    /**
     * Refreshing first makes state reflect the current userId and database, not whatever value was
     * last emitted.
     */
    private suspend fun selected(): Set<String> {
        devices.refresh()
        return devices.state.value.selected
    }

    @Test
    fun seedsTheCollectionAndTheFirstAccountInheritsIt() = runBlocking {
        // A library that existed before the device collection.
        lib.db.songDao().upsert(downloaded("a"))
        lib.db.songDao().upsert(downloaded("b"))
        // initialize runs after a and b are stored, so it seeds the set with both.
        devices.initialize()
        assertEquals(setOf("a", "b"), selected())
        lib.userId = "first"
        assertEquals(setOf("a", "b"), selected())
        lib.userId = "second"
        // A second account gets an empty set rather than the seeded one, and switching back at 49
        // restores a and b for the first.
        assertEquals(emptySet<String>(), selected())
        lib.userId = "first"
        assertEquals(setOf("a", "b"), selected())
    }

    @Test
    fun aNewSongJoinsThisDevicesCollection() = runBlocking {
        val account = MutableStateFlow<String?>(null)
        devices.start(scope, account)
        // Song a is merged while no account is set; the wait at 60 still expects it in the set
        // that ends up owned by me.
        lib.repo.mergeDownloadedMedia(downloaded("a"))
        lib.userId = "me"
        account.value = "me"
        lib.repo.mergeDownloadedMedia(downloaded("b"))
        // start() updates state asynchronously on scope, so this waits up to 10 seconds for owner
        // me with exactly a and b.
        val state = withTimeout(10_000) { devices.state.first { it.owner == "me" && it.selected == setOf("a", "b") } }
        assertEquals(true, state.ready)
    }

    @Test
    fun choosesWhichSongsThisDeviceShows() = runBlocking {
        listOf("a", "b", "c").forEach { lib.repo.mergeDownloadedMedia(downloaded(it)) }
        // a is hidden and c is kept; b has no entry and stays selected, giving {b, c}.
        devices.setChoices(mapOf("a" to false, "c" to true), expectedOwner = null)
        assertEquals(setOf("b", "c"), selected())
        lib.userId = "me"
        // expectedOwner is null but userId is now me, so the call is rejected.
        assertEquals("Account changed; review this device's selection again",
            runCatching { devices.setChoices(mapOf("a" to true), expectedOwner = null) }.exceptionOrNull()?.message)
        assertEquals("The library changed; review the selection again",
            runCatching { devices.setChoices(mapOf("gone" to true), expectedOwner = "me") }.exceptionOrNull()?.message)
        assertEquals(setOf("b", "c"), selected())
    }

    @Test
    fun reorderingTheVisibleSongsKeepsTheHiddenOnesInPlace() = runBlocking {
        listOf("a", "b", "c", "d").forEach { lib.repo.mergeDownloadedMedia(downloaded(it)) }
        devices.setChoices(mapOf("b" to false), expectedOwner = null)
        val visible = lib.repo.getAllSongs().sortedBy { it.sortOrder }.map { it.id }.filter { it in selected() }
        assertEquals(listOf("a", "c", "d"), visible)
        // Only the visible ids are passed. Hidden b keeps its second slot, and d, a, c fill the
        // other slots in order: a,b,c,d becomes d,b,a,c.
        lib.repo.persistOrder(listOf("d", "a", "c"))
        assertEquals(listOf("d", "b", "a", "c"), lib.repo.observeSongs().first().map { it.id })
    }
}
