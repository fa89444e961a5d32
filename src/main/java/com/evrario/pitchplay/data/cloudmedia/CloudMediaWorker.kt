/*
 * Runs queued cloud media transfers in the background. The input names an owner and optionally a
 * song and role, and the app's repository does the work. A retry happens only when the repository
 * asks for one and MediaRunPolicy allows the current attempt count; a missing owner fails the
 * work.
 */
package com.evrario.pitchplay.data.cloudmedia

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evrario.pitchplay.PitchPlayApp

class CloudMediaWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as PitchPlayApp).cloudMediaRepository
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
