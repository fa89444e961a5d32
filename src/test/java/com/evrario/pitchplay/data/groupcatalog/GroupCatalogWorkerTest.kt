/*
 * Runs the group action queue through the app's own wiring: PitchPlayApp's repository, scheduler
 * and GroupCatalogWorker. Robolectric shadows provide a connected Wi-Fi network with internet
 * capability. An action confirmed while the server is unavailable is deferred, and onForeground
 * enqueues the unique immediate work. The worker is then run directly with chosen attempt counts
 * to check retry against success, until the server returns and the action is receipted.
 */
package com.evrario.pitchplay.data.groupcatalog

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.personalsync.SyncDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The background queue as the app runs it: PitchPlayApp's own repositories, scheduler and worker. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppProcessStart::class])
class GroupCatalogWorkerTest : GroupAccounts() {
    private val app = context as PitchPlayApp

    /**
     * Reads the work entries for the scheduler's unique IMMEDIATE work; get() blocks until the
     * result is ready.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(GroupCatalogScheduler.IMMEDIATE).get()

    /**
     * The worker is built with a given run attempt count and doWork is called directly, without
     * WorkManager scheduling it.
     */
    private suspend fun runWorker(attempt: Int) =
        TestListenableWorkerBuilder<GroupCatalogWorker>(app).setRunAttemptCount(attempt).build().doWork()

    @After
    fun closeApp() = PitchPlayDatabase.closeAndClear()

    @Test
    fun backgroundQueueSendsConfirmedActionsAndRetriesTemporaryFailures() = runBlocking {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network is connected Wi-Fi, and the next step adds internet capability to it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        ))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val ada = member("ada").apply { groups.createGroup("choir", "Choir"); groups.selectGroup(choirId) }
        ada.groups.setMember(ids.getValue("bob"), true)
        // bob is the running app.
        val bob = Member(SyncDevice(app).apply { addSong("song1", "Blue Hour"); enroll("bob") }, app.groupCatalogRepository)
        bob.groups.refreshGroups()
        bob.groups.selectGroup(choirId)
        // While the server is unavailable, a confirmed action is deferred instead of receipted.
        server.groups.unavailable = true
        bob.groups.previewContribution("song1", setOf("title"), null, emptyMap())
        bob.groups.confirmPreview()
        assertEquals(listOf("deferred"), bob.queue())
        // Back in the foreground, the queued action is handed to the worker.
        app.groupCatalogScheduler.onForeground()
        // The work is polled for up to 50 times at 100 ms, so about 5 s, until it shows up.
        repeat(50) { if (work().isEmpty()) delay(100) }
        assertEquals(1, work().size)
        // A temporary failure is retried while fewer than three attempts have run.
        assertEquals(ListenableWorker.Result.retry(), runWorker(1))
        // On attempt 3 the worker reports success even though the action is still deferred and
        // stays in the queue.
        assertEquals(ListenableWorker.Result.success(), runWorker(3))
        assertEquals(listOf("deferred"), bob.queue())
        server.groups.unavailable = false
        // With the server back, a run from attempt 0 sends the action, and it becomes receipted.
        assertEquals(ListenableWorker.Result.success(), runWorker(0))
        assertEquals(listOf("receipted"), bob.queue())
        ada.groups.selectGroup(choirId)
        assertEquals(1, ada.state.proposals.getAsJsonObject("proposals").size())
    }
}
