package com.evrario.pitchplay.data.personalsync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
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
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PersonalSyncSchedulerTest {
    private val server = ReplacementServer.start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var phone: SyncDevice

    @Before
    fun enrolledPhone() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        server.cloud.addAccount("ada", "secret")
        phone = SyncDevice(context, "phone").apply { addSong("song1", "Blue Hour"); enroll() }
    }

    @After
    fun close() = phone.close()

    private fun work(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    private suspend fun runWorker() = TestListenableWorkerBuilder<PersonalSyncWorker>(context).build().doWork()

    private fun serverTitle() = server.cloud.snapshot("ada").getAsJsonObject("songs").getAsJsonObject("song1")["title"].asString

    @Test
    fun backgroundSyncRunsOnTheScheduleAndAfterLocalEdits() = runBlocking {
        val scheduler = PersonalSyncScheduler(context, phone.db, phone.sync, networkCheck = { true })
        scheduler.start()
        assertEquals(WorkInfo.State.ENQUEUED, work(PersonalSyncScheduler.PERIODIC).single().state)
        phone.songs.updateMetadata("song1", "Edited offline", null)
        assertTrue(phone.sync.hasAutomaticWork())
        scheduler.onForeground()
        repeat(50) { if (work(PersonalSyncScheduler.IMMEDIATE).isEmpty()) delay(100) }
        assertEquals(1, work(PersonalSyncScheduler.IMMEDIATE).size)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Edited offline", serverTitle())
        assertFalse(phone.sync.hasAutomaticWork())
    }

    @Test
    fun automaticAndMeteredSettingsShapeTheWork() = runBlocking {
        val scheduler = PersonalSyncScheduler(context, phone.db, phone.sync, networkCheck = { true })
        scheduler.start()
        scheduler.configure(allowMetered = false)
        assertEquals(NetworkType.UNMETERED, work(PersonalSyncScheduler.PERIODIC).single { !it.state.isFinished }.constraints.requiredNetworkType)
        scheduler.configure(automatic = false)
        assertTrue(work(PersonalSyncScheduler.PERIODIC).all { it.state == WorkInfo.State.CANCELLED })
        // A run that is still delivered does nothing while automatic sync is off.
        phone.songs.updateMetadata("song1", "Kept local", null)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Blue Hour", serverTitle())
        // The choices outlive the scheduler.
        val policy = PersonalSyncScheduler(context, phone.db, phone.sync).policy.value
        assertEquals(false to false, policy.automatic to policy.allowMetered)
    }

    @Test
    fun aRevokedSessionBlocksBackgroundSyncUntilSignIn() = runBlocking {
        val scheduler = PersonalSyncScheduler(context, phone.db, phone.sync, networkCheck = { true })
        scheduler.start()
        val tablet = SyncDevice(context, "tablet").apply { accounts.signIn("ada", "secret", "Tablet") }
        tablet.accounts.revokeDevice(phone.accounts.state.value.deviceId!!)
        tablet.close()
        phone.songs.updateMetadata("song1", "Edited", null)
        assertEquals(PersonalSyncRepository.BackgroundResult.STOPPED, phone.sync.syncInBackground { })
        assertEquals("auth", scheduler.policy.value.blockedReason)
        assertFalse(scheduler.canRun())
        assertEquals("Blue Hour", serverTitle())
    }

    @Test
    fun serverRecoveryStopsSyncUntilReviewed() = runBlocking {
        val scheduler = PersonalSyncScheduler(context, phone.db, phone.sync, networkCheck = { true })
        scheduler.start()
        server.cloud.recover("ada")
        assertEquals(PersonalSyncRepository.BackgroundResult.STOPPED, phone.sync.syncInBackground { })
        assertEquals("recovery", scheduler.policy.value.blockedReason)
        assertTrue(phone.sync.state.value.recoveryRequired)
        phone.sync.prepareReview()
        val review = phone.sync.state.value.review!!
        assertTrue(review.generationChanged)
        phone.sync.confirmReview(
            review.songs.associate { it.id to PersonalSyncRepository.ReviewSelection(PersonalSyncRepository.ReviewMode.MINE) },
            null,
        )
        assertEquals(null, scheduler.policy.value.blockedReason)
        phone.sync.syncNow()
        assertEquals("Blue Hour", serverTitle())
    }

    @Test
    fun aDisallowedNetworkSendsNothing() = runBlocking {
        PersonalSyncScheduler(context, phone.db, phone.sync, networkCheck = { false }).start()
        val revision = server.cloud.snapshot("ada")["revision"]
        phone.songs.updateMetadata("song1", "Edited", null)
        phone.sync.syncNow()
        assertEquals("Metadata sync is waiting for an allowed connection", phone.sync.state.value.message)
        assertEquals(revision, server.cloud.snapshot("ada")["revision"])
    }
}
