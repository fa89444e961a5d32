package com.evrario.pitchplay.data.personalsync

import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.cloud.CloudHttpException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part 2 of the PersonalSyncRepository class. This part holds the
// background sync entry point, which takes the sync lock, checks account and
// enrollment state, runs the guarded sync, and maps failures to a result.
// Members used here but declared elsewhere in the class:
//   fun getState(): StateFlow<State>
//   suspend fun hasEnrollment(): Boolean
//   suspend fun hasAutomaticWork(): Boolean
//   class State
class PersonalSyncRepository(
    private val accounts: CloudAccountRepository,
) {
    private var scheduling: PersonalSyncScheduler? = null
    private val mutableState = MutableStateFlow(State())
    private val mutex = Mutex()

    /**
     * SUCCESS means the sync finished with no automatic work left, RETRY asks the worker to run
     * again, and STOPPED ends the run without a retry.
     */
    enum class BackgroundResult { SUCCESS, RETRY, STOPPED }

    /** Takes the sync lock, runs one guarded automatic sync and maps its outcome to a [BackgroundResult]. */
    suspend fun syncInBackground(guard: () -> Unit): BackgroundResult =
        mutex.withLock {
            val userId = accounts.state.value.boundUserId ?: return BackgroundResult.STOPPED
            if (
                accounts.state.value.status != CloudAccountRepository.Status.SIGNED_IN &&
                accounts.state.value.status != CloudAccountRepository.Status.OFFLINE
            ) {
                return BackgroundResult.STOPPED
            }
            if (!hasEnrollment()) {
                return BackgroundResult.STOPPED
            }
            // runCatching is inline, so the returns inside it leave syncInBackground directly.
            // Because it also catches cancellation, that case is rethrown below rather than mapped
            // to a result.
            runCatching {
                try {
                    withContext(Dispatchers.IO) {
                        // The guard runs inside the try on the IO dispatcher, so its exceptions
                        // map to results like sync failures.
                        guard()
                        synchronize(userId, automatic = true)
                    }
                    // Remaining automatic work asks the worker to run again.
                    if (hasAutomaticWork()) return BackgroundResult.RETRY
                } catch (waiting: MetadataNetworkWaiting) {
                    // Waiting for a permitted connection stops this run without a retry.
                    mutableState.value = mutableState.value.copy(
                        message = waiting.message ?: "Waiting for an allowed connection",
                    )
                    return BackgroundResult.STOPPED
                }
            }.onFailure { failure ->
                when (failure) {
                    is CancellationException -> throw failure
                    is CloudHttpException -> when {
                        failure.status == 401 -> {
                            scheduling?.block("auth")
                            return BackgroundResult.STOPPED
                        }
                        // Rate limits (429) and server errors (5xx) are retried. Every other HTTP
                        // status except 401 blocks automatic sync for review.
                        failure.status == 429 || failure.status >= 500 -> return BackgroundResult.RETRY
                        else -> {
                            scheduling?.block("review")
                            return BackgroundResult.STOPPED
                        }
                    }
                    is PersonalSyncException -> when {
                        // The code is checked before status, so a generation change stops the run
                        // even when its status is 429 or 5xx.
                        failure.code == "generation_changed" -> {
                            scheduling?.block("recovery")
                            mutableState.value = mutableState.value.copy(
                                recovered = true,
                                message = "The server was recovered. Review reconciliation before automatic sync resumes.",
                            )
                            return BackgroundResult.STOPPED
                        }
                        failure.status == 429 || failure.status >= 500 -> return BackgroundResult.RETRY
                        else -> {
                            scheduling?.block("review")
                            return BackgroundResult.STOPPED
                        }
                    }
                    is IOException -> return BackgroundResult.RETRY
                    is IllegalStateException -> {
                        // A null scheduler counts as runnable here. The block is skipped only when
                        // the scheduler reports it cannot run.
                        if (scheduling?.canRun() != false) {
                            scheduling?.block("review")
                        }
                        return BackgroundResult.STOPPED
                    }
                    is IllegalArgumentException -> {
                        scheduling?.block("review")
                        return BackgroundResult.STOPPED
                    }
                    else -> throw failure
                }
            }
            // Reached only when the sync completed and hasAutomaticWork returned false.
            return BackgroundResult.SUCCESS
        }

}
