package com.evrario.pitchplay.data.groupcatalog

import android.content.Context
import android.os.SystemClock
import androidx.room.InvalidationTracker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.personalsync.PersonalSyncScheduler
import com.evrario.pitchplay.data.work.TransferWorkPolicy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends confirmed group actions in the background, under the private metadata sync's policy:
 * the same automatic switch, block and metered setting.
 */
class GroupCatalogScheduler(
    private val context: Context,
    private val db: PitchPlayDatabase,
    private val repository: GroupCatalogRepository,
    private val personalSyncScheduler: PersonalSyncScheduler,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false
    private var lastForeground = 0L

    fun start() {
        // Repeated calls are ignored so the outbox observer is registered only once.
        if (started) return
        started = true
        db.invalidationTracker.addObserver(object :
            InvalidationTracker.Observer("cloud_sync_outbox") {
            override fun onInvalidated(tables: Set<String>) {
                // A newly confirmed action is sent at once when the policy allows.
                scope.launch { if (repository.queued().any { GroupQueuePolicy.fresh(it.state) }) enqueue() }
            }
        })
        // Every policy change reschedules with the new constraints, or cancels the work.
        scope.launch { personalSyncScheduler.policy.collect { schedule() } }
    }

    fun onForeground() {
        val now = SystemClock.elapsedRealtime()
        if (lastForeground != 0L && now - lastForeground < 30_000) return
        lastForeground = now
        scope.launch { if (repository.queued().any { GroupQueuePolicy.confirmed(it.state) }) enqueue() }
    }

    /** Mirrors the metered rule of the metadata sync, so WorkManager waits for the networks it accepts. */
    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(
            if (personalSyncScheduler.policy.value.allowMetered) NetworkType.CONNECTED else NetworkType.UNMETERED
        ).build()

    private fun schedule() {
        val manager = WorkManager.getInstance(context)
        val policy = personalSyncScheduler.policy.value
        if (!policy.automatic) {
            manager.cancelUniqueWork(PERIODIC)
            manager.cancelUniqueWork(IMMEDIATE)
            return
        }
        TransferWorkPolicy.reapply(manager, IMMEDIATE, policy.allowMetered) { immediateRequest() }
        manager.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<GroupCatalogWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    private fun enqueue() {
        val policy = personalSyncScheduler.policy.value
        if (policy.automatic && policy.blockedReason == null) {
            WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE, ExistingWorkPolicy.KEEP, immediateRequest())
        }
    }

    private fun immediateRequest(): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<GroupCatalogWorker>()
            .setConstraints(constraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

    companion object {
        const val PERIODIC = "pitchplay-group-periodic"
        const val IMMEDIATE = "pitchplay-group-actions"
    }
}
