package com.evrario.pitchplay

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/**
 * Starts PitchPlayApp as a new process on a device does: no database instance left from an earlier test,
 * and WorkManager set up before Application.onCreate (which schedules work), as the app's start-up
 * provider does there; Robolectric runs no providers, so WorkManager's test instance is set up here.
 * Tests that start PitchPlayApp name it in @Config(shadows = ...).
 */
@Implements(Instrumentation::class)
class AppProcessStart : ShadowInstrumentation() {
    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        PitchPlayDatabase.closeAndClear()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.onCreate()
    }
}

/** WorkManager's test instance: work runs when the test says its constraints (and period) are met. */
class TestWork(context: Context) {
    val manager: WorkManager = WorkManager.getInstance(context)
    private val driver = WorkManagerTestInitHelper.getTestDriver(context)!!

    /** Lets the work [id] run (if it has not started already) and waits until it has finished. */
    fun run(id: UUID): WorkInfo {
        // enqueue() stores the work on WorkManager's own thread; the driver knows it only once it is stored.
        await { manager.getWorkInfoById(id).get() }
        runCatching { driver.setAllConstraintsMet(id) }
        return await { manager.getWorkInfoById(id).get()?.takeIf { it.state.isFinished } }
    }

    /** Lets the unique work [name] run, its period too. */
    fun start(name: String) {
        val id = manager.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
        if (manager.getWorkInfoById(id).get()!!.periodicityInfo != null) driver.setPeriodDelayMet(id)
        driver.setAllConstraintsMet(id)
    }

    /** Polls [value] until it gives non-null, for at most a minute; the main looper's clock moves on with it. */
    fun <T : Any> await(value: () -> T?): T {
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(50)
        }
        error("Timed out")
    }
}
