package com.evrario.pitchplay.data.personalsync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PersonalSyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // The scheduler the application started (PitchPlayApp starts it in onCreate, before any
        // work runs); the worker reaches the repository through it.
        val scheduler = PersonalSyncScheduler.started ?: return Result.retry()
        // Success rather than retry, so a paused policy causes no backoff and periodic runs
        // continue.
        if (!scheduler.canRun()) return Result.success()
        val result = scheduler.repository.syncInBackground(
            { check(scheduler.canRun()) { "Automatic synchronization paused" } },
        )
        return if (PersonalSyncRunPolicy.shouldRetry(result, runAttemptCount)) {
            Result.retry()
        } else {
            Result.success()
        }
    }
}
