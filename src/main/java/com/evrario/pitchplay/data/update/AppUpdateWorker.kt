/*
 * Runs an update check as a WorkManager coroutine job, using the repository held by the
 * application object. Failures are reported to the repository, and the job asks for a retry until
 * its attempt limit is reached.
 */
package com.evrario.pitchplay.data.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evrario.pitchplay.PitchPlayApp
import java.util.concurrent.CancellationException

class AppUpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val repository = (applicationContext as PitchPlayApp).appUpdateRepository
        val automatic = inputData.getBoolean(AppUpdateRepository.AUTOMATIC_CHECK, false)
        // Scheduled checks are skipped while automatic updates are turned off
        if (automatic && !repository.automatic.value) return Result.success()
        return try {
            repository.checkAndDownload(automatic)
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            repository.reportFailure(e.message ?: "Update check failed; retry in Settings")
            // runAttemptCount starts at 0, so runs 0, 1 and 2 ask for a retry and a failing fourth
            // run returns failure.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
