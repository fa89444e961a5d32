package com.evrario.pitchplay.data.cloudmedia

import android.content.Context
import android.net.ConnectivityManager
import android.util.AtomicFile
import androidx.room.InvalidationTracker
import com.google.gson.Gson
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.cloud.CloudSession
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.evrario.pitchplay.data.playback.PlaybackMediaRemovalGuard
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudMediaRepository(
	private val context: Context,
	private val db: PitchPlayDatabase,
	private val accounts: CloudAccountRepository,
	private val personal: PersonalSyncRepository,
	private val transportFactory: (CloudSession, String, () -> Unit) -> MediaTransport = { session, generation, assertCurrent ->
		HttpsMediaTransport(session.token, generation, assertCurrent)
	},
	private val policyDirectory: File = context.noBackupFilesDir,
	private val isMetered: () -> Boolean = {
		(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered
	},
	private val scheduleWork: Boolean = true,
	private val workDelaySeconds: Long = 0,
) {
	private val file = AtomicFile(File(policyDirectory, "cloud-media-policy.json"))
	private val gson = Gson()
	private val gate = Mutex()
	private val workPolicyGate = Mutex()
	private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	private val mutableTransfers = MutableStateFlow<Map<String, MediaTransferState>>(emptyMap())
	val transfers: StateFlow<Map<String, MediaTransferState>> = mutableTransfers.asStateFlow()

	// Declared after file and gson because property initializers run in order and loadPolicy reads
	// both; moved above them, it would see null fields.
	private val mutablePolicy = MutableStateFlow(loadPolicy())
	val policy: StateFlow<MediaPolicy> = mutablePolicy.asStateFlow()

	val songs: Flow<List<Song>> = db.songDao().observeAll()

	private val mutableStatus = MutableStateFlow(
		"Choose which media to keep on this device. Transfers start only when requested.",
	)
	val status: StateFlow<String> = mutableStatus.asStateFlow()
	private var debounce: Job? = null
	private var started = false
	@Synchronized
	fun start() {
		// A second call would register a second observer and account collector.
		if (started) return
		started = true
		db.invalidationTracker.addObserver(object : InvalidationTracker.Observer("songs", "cloud_sync_shadows", "cloud_sync_bindings") {
			override fun onInvalidated(tables: Set<String>) {
				// A new invalidation cancels the previous refresh job, so a burst of table changes
				// ends in one refresh for the latest state.
				debounce?.cancel()
				debounce = background.launch { refreshAfterInvalidation() }
			}
		})
		background.launch {
			accounts.state.collect {
				refresh()
				scheduleAutomatic()
				enqueueAutomatic()
			}
		}
		scheduleAutomatic()
	}

	// A missing file gives the default policy; an unreadable one falls back to a paused policy.
	private fun loadPolicy(): MediaPolicy = try {
		if (!file.baseFile.exists()) MediaPolicy() else file.openRead().use { input ->
			gson.fromJson(InputStreamReader(input, Charsets.UTF_8), MediaPolicy::class.java).also {
				// More than 100,000 selections throws here, and the catch below turns that into a
				// paused policy.
				require(it.selections.size <= 100_000)
			}
		}
	} catch (_: Exception) {
		MediaPolicy(paused = true)
	}

	private fun owner(): String = accounts.state.value.boundUserId ?: throw MediaTransferException("sign_in_required")
	// Choices are scoped per account; owner "u1" and song "s9" give "u1:s9", so another account's
	// entries are not read.
	private fun key(owner: String, song: String) = "$owner:$song"

	// With no bound account, every song reads as metadata only.
	fun selection(song: String): OfflineMedia =
		accounts.state.value.boundUserId?.let { policy.value.selections[key(it, song)] } ?: OfflineMedia.METADATA_ONLY

	// With no bound account, every song reads as keeping audio and video.
	fun retention(song: String): OfflineMedia =
		accounts.state.value.boundUserId?.let { policy.value.retention[key(it, song)] } ?: OfflineMedia.AUDIO_AND_VIDEO

	@Synchronized
	fun retain(song: String, choice: OfflineMedia) {
		// owner() throws before save when no account is bound, so nothing is written.
		save(policy.value.copy(retention = policy.value.retention + (key(owner(), song) to choice)))
		scheduleAutomatic()
		enqueueAutomatic()
	}

	@Synchronized
	fun configure(paused: Boolean, automatic: Boolean, metered: Boolean) {
		save(policy.value.copy(paused = paused, automatic = automatic, metered = metered))
		scheduleAutomatic(); enqueueAutomatic()
	}

	@Synchronized
	fun select(song: String, choice: OfflineMedia) {
		save(policy.value.copy(selections = policy.value.selections + (key(owner(), song) to choice)))
		scheduleAutomatic(); enqueueAutomatic()
	}

	// Removes the local download of one role of a song for the signed-in account,
	// after the retained server copy has been verified.
	suspend fun removeDownload(
		songId: String,
		role: String,
	): LocalMediaRemoval.Result = gate.withLock {
		// Owner is read once so the check, removal and verification all use one account; the last
		// lambda lets removal see whether that account is still bound.
		val owner = owner()
		// A role that is still selected to be kept cannot be removed.
		check(role !in roles(selection(songId))) {
			"Change Keep on this device to stop requesting this download before removing it."
		}
		val removal = LocalMediaRemoval(db, PlaybackMediaRemovalGuard)
		val result = removal.remove(
			owner,
			songId,
			role,
			{ reference, digest ->
				personal.verifyRetainedMediaForRemoval(
					owner,
					songId,
					role,
					reference,
					digest.sha256,
					digest.bytes,
				)
			},
			{ accounts.state.value.boundUserId == owner },
		)
		// Order matters: shared and cleanupPending only describe a removal that actually detached
		// something.
		mutableStatus.value = when {
			!result.detached -> "No local download to remove."
			result.shared -> "Download removed from this song; shared file kept for another song."
			result.cleanupPending -> "Download detached; file kept because it became active or changed."
			else -> "Local download removed. Song metadata and the acknowledged server copy are unchanged."
		}
		result
	}

}
