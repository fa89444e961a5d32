package com.evrario.pitchplay.data.cloudmedia

import android.content.Context
import android.util.AtomicFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.evrario.pitchplay.data.work.TransferWorkPolicy
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudMediaRepository private constructor(
    private val context: Context,
    private val db: PitchPlayDatabase,
    private val accounts: CloudAccountRepository,
    private val personal: PersonalSyncRepository,
    private val scheduleWork: Boolean,
    private val workDelaySeconds: Long,
    private val fileOverride: AtomicFile?,
) {
    /**
     * Tests pass their own file so the policy is kept apart from the app's real files directory.
     */
    private val file = fileOverride ?: AtomicFile(File(context.filesDir, "cloud_media_policy.json"))
    private val gson = Gson()
    private val workPolicyGate = Mutex()
    private val background = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The policy is read from disk at construction, so the first value seen by collectors is the
     * saved policy.
     */
    private val mutablePolicy = MutableStateFlow(load())
    val policy: StateFlow<MediaPolicy> = mutablePolicy
    private val mutableStatus = MutableStateFlow("Media transfer waits until you tap Download media.")
    /**
     * The state flow is updated only after finishWrite succeeds; on failure failWrite rolls back
     * and the error is rethrown, so the in-memory policy never runs ahead of the file.
     */
    private fun save(value: MediaPolicy) {
        val output = file.startWrite()
        try {
            val bytes = gson.toJson(value).toByteArray()
            output.write(bytes)
            file.finishWrite(output)
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
        mutablePolicy.value = value
    }
    /**
     * The network rule is fixed when a request is built, so work queued before a metered change
     * keeps the old rule until reapplyQueuedPolicy replaces it.
     */
    private fun constraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(
            if (policy.value.metered) NetworkType.CONNECTED else NetworkType.UNMETERED,
        )
        .build()

    fun scheduleAutomatic() {
        if (!scheduleWork) return
        val workManager = WorkManager.getInstance(context)
        if (policy.value.paused) {
            // Pausing cancels every media job, manual uploads included, not just automatic ones.
            workManager.cancelAllWorkByTag("pp_cloud_media")
            return
        }
        // The mutex keeps overlapping calls from requeuing the same work twice, and running on IO
        // keeps the blocking WorkInfo lookup off the caller's thread.
        background.launch {
            workPolicyGate.withLock { reapplyQueuedPolicy(workManager) }
        }
        val accountId = accounts.state.value.boundUserId
        if (!policy.value.automatic) {
            // Stop the periodic job and any queued automatic work.
            workManager.cancelUniqueWork("cloud-media-auto")
            workManager.cancelAllWorkByTag("pp_cloud_media_auto")
            if (accountId != null) {
                workManager.cancelUniqueWork(immediateName(accountId))
            }
            return
        }
        if (accountId == null) return
        val request = PeriodicWorkRequestBuilder<CloudMediaWorker>(15, TimeUnit.MINUTES)
            .setInitialDelay(workDelaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints())
            .addTag("pp_cloud_media")
            .addTag("pp_cloud_media_auto")
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(workDataOf("owner" to accountId, "automatic" to true))
            .build()
        // UPDATE replaces constraints and input on an existing periodic job instead of restarting
        // its schedule.
        workManager.enqueueUniquePeriodicWork(
            "cloud-media-auto",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    private fun immediateName(accountId: String): String {
        return "cloud-media-immediate-$accountId"
    }

    /**
     * For example, downloadSelected for account "u1" gives "cloud-media-u1-selected-download", and
     * upload("s9", "audio") gives "cloud-media-u1-s9-audio".
     */
    private fun manualName(accountId: String, songId: String?, role: String?): String {
        return "cloud-media-$accountId-${songId ?: "selected"}-${role ?: "download"}"
    }

    private fun request(
        accountId: String,
        songId: String? = null,
        role: String? = null,
        automatic: Boolean = false,
    ): OneTimeWorkRequest {
        val request = OneTimeWorkRequestBuilder<CloudMediaWorker>()
            .setInitialDelay(workDelaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints())
            .addTag("pp_cloud_media")
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(
                workDataOf(
                    "owner" to accountId,
                    "song" to songId,
                    "role" to role,
                    "automatic" to automatic,
                ),
            )
        // Only automatic requests get this tag, so turning automatic off cancels them while
        // leaving manual transfers queued.
        if (automatic) {
            request.addTag("pp_cloud_media_auto")
        }
        return request.build()
    }

    private suspend fun reapplyQueuedPolicy(workManager: WorkManager) {
        if (policy.value.paused) return
        val accountId = accounts.state.value.boundUserId ?: return
        val expected = if (policy.value.metered) NetworkType.CONNECTED else NetworkType.UNMETERED
        val queued = workManager.getWorkInfosByTag("pp_cloud_media").get()
        // Only requeue when some pending work still carries the old network rule.
        if (queued.all { it.state.isFinished || it.constraints.requiredNetworkType == expected }) return
        if (policy.value.automatic) {
            TransferWorkPolicy.reapply(workManager, immediateName(accountId), policy.value.metered) {
                request(accountId, automatic = true)
            }
        }
        TransferWorkPolicy.reapply(workManager, manualName(accountId, null, null), policy.value.metered) {
            request(accountId)
        }
        // Manual names are unique per song and role, so each possible pair has to be checked.
        db.songDao().getAll().forEach { song ->
            listOf("audio", "video").forEach { role ->
                if (policy.value.paused || accounts.state.value.boundUserId != accountId) return
                TransferWorkPolicy.reapply(
                    workManager,
                    manualName(accountId, song.id, role),
                    policy.value.metered,
                ) {
                    request(accountId, song.id, role)
                }
            }
        }
    }

    internal fun enqueueAutomatic() {
        if (!scheduleWork || !policy.value.automatic || policy.value.paused) return
        val accountId = accounts.state.value.boundUserId ?: return
        // KEEP leaves an already pending immediate run in place rather than restarting its delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
            immediateName(accountId),
            ExistingWorkPolicy.KEEP,
            request(accountId, automatic = true),
        )
    }

    fun downloadSelected() {
        enqueue(null, null)
    }

    fun upload(songId: String, role: String) {
        // Only these two roles have names that reapplyQueuedPolicy walks; any other value throws
        // IllegalArgumentException.
        require(role in setOf("audio", "video"))
        enqueue(songId, role)
    }

    private fun enqueue(songId: String?, role: String?) {
        val accountId = owner()
        if (!scheduleWork) return
        WorkManager.getInstance(context).enqueueUniqueWork(
            manualName(accountId, songId, role),
            ExistingWorkPolicy.KEEP,
            request(accountId, songId, role),
        )
        mutableStatus.value = "Media transfer queued. Existing playable files stay available."
    }

    private fun roles(choice: OfflineMedia): List<String> = when (choice) {
        OfflineMedia.METADATA_ONLY -> emptyList()
        OfflineMedia.AUDIO -> listOf("audio")
        OfflineMedia.AUDIO_AND_VIDEO -> listOf("audio", "video")
    }
    /**
     * Nulls appear as the text "null", so downloadSelected state is keyed "null/null/<direction>".
     */
    private fun stateId(songId: String?, role: String?, direction: String?): String =
        "$songId/$role/$direction"

    private suspend fun saved(
        accountId: String,
        songId: String?,
        role: String?,
        direction: String?,
    ): MediaTransferState? =
        db.cloudSyncDao().shadow(
            "https://sync.pitchplay.example",
            accountId,
            "private",
            "media_transfer",
            stateId(songId, role, direction),
        )?.shadowJson?.let { gson.fromJson(it, MediaTransferState::class.java) }

}
