package com.evrario.pitchplay.data.cloudmedia

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CloudMediaWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // The repository PitchPlayApp started in onCreate, before any work runs.
        val repository = CloudMediaRepository.running ?: return Result.retry()
        val owner = inputData.getString("owner") ?: return Result.failure()
        val retry = repository.runTransfers(
            owner,
            inputData.getString("song"),
            inputData.getString("role"),
            inputData.getBoolean("automatic", false),
        )
        return if (retry && MediaRunPolicy.retry(runAttemptCount)) Result.retry() else Result.success()
    }
}
