package com.evrario.pitchplay.data.groupcatalog

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evrario.pitchplay.PitchPlayApp

/** Sends the confirmed group actions; retries follow [GroupQueuePolicy]. */
class GroupCatalogWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val app = applicationContext as PitchPlayApp
        val scheduler = app.personalSyncScheduler
        // Success rather than retry, so a paused policy causes no backoff and periodic runs continue.
        if (!scheduler.canRun()) return Result.success()
        val result = app.groupCatalogRepository.sendInBackground(
            { check(scheduler.canRun()) { "Automatic synchronization paused" } },
        )
        return if (GroupQueuePolicy.shouldRetry(result, runAttemptCount)) Result.retry() else Result.success()
    }
}
