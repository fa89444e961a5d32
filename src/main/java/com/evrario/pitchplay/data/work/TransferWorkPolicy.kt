package com.evrario.pitchplay.data.work

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Re-enqueues a unique one-time work when an unfinished request in it is bound to a
 * network constraint that no longer matches the metered setting.
 */
object TransferWorkPolicy {

    /**
     * @param metered true ⇒ bind to [NetworkType.CONNECTED] (mobile OK);
     *   false ⇒ [NetworkType.UNMETERED] (Wi-Fi only).
     * @param request builds the one-time worker. Taken as a lambda so the request is
     *   only built when a re-enqueue is actually needed.
     */
    fun reapply(
        manager: WorkManager,
        name: String,
        metered: Boolean,
        request: () -> OneTimeWorkRequest,
    ) {
        val wanted = if (metered) NetworkType.CONNECTED else NetworkType.UNMETERED
        // get() blocks the calling thread until WorkManager answers, so this must not run on the
        // main thread.
        val current = manager.getWorkInfosForUniqueWork(name).get()
        // Already enqueued against the wanted policy (or nothing pending) ⇒ nothing to do.
        val needsReapply = current.any {
            !it.state.isFinished && it.constraints.requiredNetworkType != wanted
        }
        if (!needsReapply) return
        // REPLACE cancels the mismatched pending request; result.get() waits until the new one is
        // stored, so it is enqueued on return.
        manager.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request()).result.get()
    }
}
