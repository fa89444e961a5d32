package com.evrario.pitchplay.data.groupcatalog

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Sends the confirmed group actions; retries follow [GroupQueuePolicy]. */
class GroupCatalogWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // The scheduler the application started; the worker reaches the repository through it.
        val scheduler = GroupCatalogScheduler.started ?: return Result.retry()
        val policy = scheduler.personalSyncScheduler
        // Success rather than retry, so a paused policy causes no backoff and periodic runs continue.
        if (!policy.canRun()) return Result.success()
        val result = scheduler.repository.sendInBackground(
            { check(policy.canRun()) { "Automatic synchronization paused" } },
        )
        return if (GroupQueuePolicy.shouldRetry(result, runAttemptCount)) Result.retry() else Result.success()
    }
}
