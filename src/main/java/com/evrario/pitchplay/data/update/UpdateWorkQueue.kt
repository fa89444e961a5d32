/*
 * Schedules the update worker as unique one-time WorkManager jobs. Automatic and manual checks get
 * separate names, so neither replaces the other. The metered flag sets the required network type.
 * reapplyMeteredPolicy looks at unfinished jobs and re-enqueues them with REPLACE when their
 * constraint no longer matches.
 */
package com.evrario.pitchplay.data.update

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

class UpdateWorkQueue(
    private val manager: WorkManager,
    private val prefix: String = "pitchplay-apk",
    private val initialDelaySeconds: Long = 0,
) {
    /**
     * With the default prefix this gives "pitchplay-apk-foreground" for automatic checks and
     * "pitchplay-apk-check" otherwise.
     */
    fun name(automatic: Boolean) = "$prefix-${if (automatic) "foreground" else "check"}"

    /**
     * metered true needs any connection, and false needs an unmetered one. Under the default KEEP
     * policy, an unfinished job with the same name stays and the new request is dropped.
     */
    fun enqueue(automatic: Boolean, metered: Boolean, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP): Operation =
        manager.enqueueUniqueWork(
            name(automatic), policy,
            OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setInputData(workDataOf(AppUpdateRepository.AUTOMATIC_CHECK to automatic))
                .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(if (metered) NetworkType.CONNECTED else NetworkType.UNMETERED).build())
                .build(),
        )

    // Replaces pending work whose network constraint no longer matches the metered setting.
    fun reapplyMeteredPolicy(metered: Boolean, automaticEnabled: Boolean) {
        for (automatic in listOf(false, true)) {
            // The manual name is always checked, but the automatic one only when automatic checks
            // are enabled.
            if (automatic && !automaticEnabled) continue
            val required = if (metered) NetworkType.CONNECTED else NetworkType.UNMETERED
            // get() blocks the caller until WorkManager returns the job list.
            val scheduled = manager.getWorkInfosForUniqueWork(name(automatic)).get().any {
                !it.state.isFinished && it.constraints.requiredNetworkType != required
            }
            // Waiting on result makes the replacement finish enqueuing before the next name is
            // examined.
            if (scheduled) enqueue(automatic, metered, ExistingWorkPolicy.REPLACE).result.get()
        }
    }
}
