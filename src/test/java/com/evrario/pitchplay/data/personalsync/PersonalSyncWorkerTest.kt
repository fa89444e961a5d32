/*
 * Runs the background sync worker inside the real application object, so the database,
 * repositories and scheduler are the ones PitchPlayApp builds at start. Setup fakes an active
 * Wi-Fi connection with internet capability, enrolls the app's own device, and waits for the
 * scheduler that onCreate started to enqueue its periodic job. The tests then inspect the unique
 * work the scheduler keeps, run the worker directly, and compare the server's copy of the song.
 */
package com.evrario.pitchplay.data.personalsync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.server.ReplacementServer

/** The worker as the app runs it: PitchPlayApp's own database, repositories and scheduler. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppProcessStart::class])
class PersonalSyncWorkerTest {
    private val server = ReplacementServer.start()
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    /**
     * A getter, so each use reads the scheduler the app holds at that moment.
     */
    private val scheduler get() = app.personalSyncScheduler
    private lateinit var phone: SyncDevice

    @Before
    fun enrolledPhoneOnAnUnmeteredNetwork() = runBlocking {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // A connected Wi-Fi network with internet capability, so the connectivity checks see a
        // usable network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        ))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        server.cloud.addAccount("ada", "secret")
        // Uses the app's own wiring, so the edits below are the ones the app's scheduler and
        // worker see.
        phone = SyncDevice(app).apply { addSong("song1", "Blue Hour"); enroll() }
        // PitchPlayApp.onCreate starts the scheduler on its own scope.
        repeat(50) { if (work(PersonalSyncScheduler.PERIODIC).isEmpty()) delay(100) }
    }

    /**
     * Clears the database singleton so the next test opens a fresh one.
     */
    @After
    fun close() = PitchPlayDatabase.closeAndClear()

    /**
     * Blocks on the future for one unique work name; an empty list means nothing is enqueued under
     * it yet.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /**
     * Builds and runs the worker straight away, without WorkManager scheduling it and without its
     * constraints.
     */
    private suspend fun runWorker() = TestListenableWorkerBuilder<PersonalSyncWorker>(app).build().doWork()

    private fun serverTitle() = server.cloud.snapshot("ada").getAsJsonObject("songs").getAsJsonObject("song1")["title"].asString

    @Test
    fun backgroundSyncRunsOnTheScheduleAndAfterLocalEdits() = runBlocking {
        assertEquals(WorkInfo.State.ENQUEUED, work(PersonalSyncScheduler.PERIODIC).single().state)
        phone.songs.updateMetadata("song1", "Edited offline", null)
        // The unsynced local edit is what hasAutomaticWork reports.
        assertTrue(phone.sync.hasAutomaticWork())
        // Coming to the foreground with pending work enqueues the one-off IMMEDIATE job; the poll
        // waits up to 50 tries of 100 ms for it.
        scheduler.onForeground()
        repeat(50) { if (work(PersonalSyncScheduler.IMMEDIATE).isEmpty()) delay(100) }
        assertEquals(1, work(PersonalSyncScheduler.IMMEDIATE).size)
        // After a successful run the edit is on the server and no automatic work is left.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Edited offline", serverTitle())
        assertFalse(phone.sync.hasAutomaticWork())
    }

    @Test
    fun automaticAndMeteredSettingsShapeTheWork() = runBlocking {
        // Turning metered sync off replaces the periodic job with one that requires an unmetered
        // network; the replaced job can still be listed in a finished state, hence the filter.
        scheduler.configure(allowMetered = false)
        assertEquals(NetworkType.UNMETERED, work(PersonalSyncScheduler.PERIODIC).single { !it.state.isFinished }.constraints.requiredNetworkType)
        // Turning automatic sync off cancels the periodic job instead of leaving it queued.
        scheduler.configure(automatic = false)
        assertTrue(work(PersonalSyncScheduler.PERIODIC).all { it.state == WorkInfo.State.CANCELLED })
        // A run that is still delivered does nothing while automatic sync is off.
        phone.songs.updateMetadata("song1", "Kept local", null)
        // The worker still reports success but uploads nothing, so the server keeps Blue Hour.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Blue Hour", serverTitle())
        // The choices outlive the scheduler.
        val policy = PersonalSyncScheduler(app, phone.db, phone.sync).policy.value
        assertEquals(false to false, policy.automatic to policy.allowMetered)
    }
}
