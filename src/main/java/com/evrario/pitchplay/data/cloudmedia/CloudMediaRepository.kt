/*
 * Keeps a per-account offline-media policy in an atomic JSON file, runs WorkManager jobs for media
 * transfers, and tracks each song and role transfer as a sync shadow row. Policy edits go through
 * save first and then scheduleAutomatic and enqueueAutomatic, so new requests and requeued ones
 * carry the current network rule. runTransfers builds an upload and download list from the
 * retention and selection maps and passes a check closure into every step, so policy, account or
 * network changes stop a transfer midway. Failures are sorted by failed into statuses that decide
 * retries. start wires table invalidations and account changes to refreshStatus and rescheduling,
 * and must run once before those updates flow.
 */
package com.evrario.pitchplay.data.cloudmedia

import android.content.Context
import android.net.ConnectivityManager
import android.util.AtomicFile
import androidx.room.InvalidationTracker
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
import com.evrario.pitchplay.data.cloud.CloudHttpException
import com.evrario.pitchplay.data.cloud.CloudSession
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.personalsync.PersonalMediaReference
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.evrario.pitchplay.data.playback.PlaybackMediaRemovalGuard
import com.evrario.pitchplay.data.work.TransferWorkPolicy
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * transportFactory builds a fresh transport for each transfer from the session, the binding
 * generation and the check callback; isMetered is read at every check; scheduleWork false skips
 * every WorkManager call; workDelaySeconds becomes the initial delay of every request built here.
 */
class CloudMediaRepository(
	private val context: Context,
	private val db: PitchPlayDatabase,
	accountRepository: CloudAccountRepository,
	personalSyncRepository: PersonalSyncRepository,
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
	private val accounts = accountRepository
	private val personal = personalSyncRepository
	// AtomicFile keeps the previous policy file intact if a write fails partway, since save only
	// commits through finishWrite.
	private val file = AtomicFile(File(policyDirectory, "cloud-media-policy.json"))
	private val gson = Gson()
	// Serializes removeDownload calls so two removals never run on the same repository at once.
	private val gate = Mutex()
	// Serializes reapplyQueuedPolicy runs, which scheduleAutomatic launches on every call.
	private val workPolicyGate = Mutex()
	private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	// Keyed by stateId, for example "s9/audio/upload", matching the entityId of the stored shadow.
	private val mutableTransfers = MutableStateFlow<Map<String, MediaTransferState>>(emptyMap())
	val transfers: StateFlow<Map<String, MediaTransferState>> = mutableTransfers.asStateFlow()

	// Reads the policy file during construction, on the constructing thread.
	private val mutablePolicy = MutableStateFlow(loadPolicy())
	val policy: StateFlow<MediaPolicy> = mutablePolicy.asStateFlow()

	val songs: Flow<List<Song>> = db.songDao().observeAll()

	private val mutableStatus = MutableStateFlow(
		"Choose which media to keep on this device. Transfers start only when requested.",
	)
	val status: StateFlow<String> = mutableStatus.asStateFlow()
	// Holds the latest pending refresh so a new invalidation can cancel it.
	private var debounce: Job? = null
	private var started = false
	// The started flag under @Synchronized makes every call after the first do nothing, so
	// observers and collectors are never added twice.
	@Synchronized
	fun start() {
		if (started) return
		started = true
		// Each invalidation cancels the pending refresh and starts a new one, so a burst of writes
		// ends in one refreshStatus about 300 ms after the last change.
		db.invalidationTracker.addObserver(object : InvalidationTracker.Observer("songs", "cloud_sync_shadows", "cloud_sync_bindings") {
			override fun onInvalidated(tables: Set<String>) {
				debounce?.cancel()
				debounce = background.launch { refreshAfterInvalidation() }
			}
		})
		background.launch {
			// A StateFlow emits its current value on collect, so this also runs once right away,
			// then again on every account change.
			accounts.state.collect {
				refreshStatus()
				scheduleAutomatic()
				enqueueAutomatic()
			}
		}
		// Also called synchronously so paused or unautomatic policies cancel work without waiting
		// for the collector.
		scheduleAutomatic()
	}

	// A missing file gives the default policy; an unreadable one falls back to a paused policy.
	private fun loadPolicy(): MediaPolicy = try {
		// Read with UTF-8, matching the default charset of toByteArray in save.
		if (!file.baseFile.exists()) MediaPolicy() else file.openRead().use { input ->
			gson.fromJson(InputStreamReader(input, Charsets.UTF_8), MediaPolicy::class.java).also {
				// Over the limit throws IllegalArgumentException, caught below: a file with
				// 100,001 selections loads as a paused policy.
				require(it.selections.size <= 100_000)
			}
		}
	} catch (_: Exception) {
		MediaPolicy(paused = true)
	}

	// Throws when signed out, so retain, select and enqueue fail before writing or queuing
	// anything.
	private fun owner(): String = accounts.state.value.boundUserId ?: throw MediaTransferException("sign_in_required")
	// The policy maps hold entries for every account; owner "u1" and song "s9" give the key
	// "u1:s9".
	private fun key(owner: String, song: String) = "$owner:$song"

	// Signed out or unset gives METADATA_ONLY, which roles maps to no download.
	fun selection(song: String): OfflineMedia =
		accounts.state.value.boundUserId?.let { policy.value.selections[key(it, song)] } ?: OfflineMedia.METADATA_ONLY

	// Unset retention means both roles, so an automatic run uploads audio and video unless the
	// user narrowed it.
	fun retention(song: String): OfflineMedia =
		accounts.state.value.boundUserId?.let { policy.value.retention[key(it, song)] } ?: OfflineMedia.AUDIO_AND_VIDEO

	// @Synchronized with configure and select keeps their read-copy-save of policy.value from
	// losing each other's edits.
	@Synchronized
	fun retain(song: String, choice: OfflineMedia) {
		// Saved before scheduling so constraints() reads the new policy.
		save(policy.value.copy(retention = policy.value.retention + (key(owner(), song) to choice)))
		scheduleAutomatic()
		enqueueAutomatic()
	}

	@Synchronized
	fun configure(paused: Boolean, automatic: Boolean, metered: Boolean) {
		// Saving first matters: scheduleAutomatic and request read policy.value for the paused,
		// automatic and metered flags.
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
		// Captured once; the removal's last callback compares the bound account to it, so a
		// sign-out or switch during removal is seen.
		val owner = owner()
		// A role that is still selected to be kept cannot be removed.
		check(role !in roles(selection(songId))) {
			"Change Keep on this device to stop requesting this download before removing it."
		}
		// The first callback asks the personal sync store to confirm the server still holds the
		// retained bytes for the given generation and digest.
		val removal = LocalMediaRemoval(db, PlaybackMediaRemovalGuard)
		val result = removal.remove(
			owner,
			songId,
			role,
			{ generation, digest ->
				personal.verifyRetainedMediaForRemoval(
					owner,
					songId,
					role,
					generation,
					digest.sha256,
					digest.bytes,
				)
			},
			{ accounts.state.value.boundUserId == owner },
		)
		// Order decides the message: nothing detached wins, then a shared file, then pending
		// cleanup.
		mutableStatus.value = when {
			!result.detached -> "No local download to remove."
			result.shared -> "Download removed from this song; shared file kept for another song."
			result.cleanupPending -> "Download detached; file kept because it became active or changed."
			else -> "Local download removed. Song metadata and the acknowledged server copy are unchanged."
		}
		result
	}

	// On any write error failWrite discards the partial file and the exception propagates, so the
	// policy flow keeps the old value.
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
		// The flow changes only after the file is committed.
		mutablePolicy.value = value
	}
	// Metered allowed means any connection; otherwise work waits for an unmetered one.
	private fun constraints(): Constraints = Constraints.Builder()
		.setRequiredNetworkType(
			if (policy.value.metered) NetworkType.CONNECTED else NetworkType.UNMETERED,
		)
		.build()

	// Order matters: pause cancels everything, then queued work is rechecked, then automatic-off
	// cancels only automatic work, and only with a bound account and automatic on is the periodic
	// job scheduled.
	fun scheduleAutomatic() {
		if (!scheduleWork) return
		val workManager = WorkManager.getInstance(context)
		if (policy.value.paused) {
			// Every request built here carries this tag, so pausing cancels manual and automatic
			// work alike.
			workManager.cancelAllWorkByTag("pp_cloud_media")
			return
		}
		// Launched on the IO scope because reapplyQueuedPolicy blocks on a WorkInfo future.
		background.launch {
			workPolicyGate.withLock { reapplyQueuedPolicy(workManager) }
		}
		val accountId = accounts.state.value.boundUserId
		if (!policy.value.automatic) {
			// Stop the periodic job and any queued automatic work.
			workManager.cancelUniqueWork("cloud-media-auto")
			workManager.cancelAllWorkByTag("pp_cloud_media_auto")
			if (accountId != null) {
				// Only the current account's immediate run is named here; other accounts'
				// automatic runs are caught by the tag cancel above.
				workManager.cancelUniqueWork(immediateName(accountId))
			}
			return
		}
		// Nothing to schedule for a signed-out user.
		if (accountId == null) return
		// Fifteen minutes is WorkManager's minimum periodic interval; the owner is baked into the
		// input, so an account change reaches here again through the collector in start.
		val request = PeriodicWorkRequestBuilder<CloudMediaWorker>(15, TimeUnit.MINUTES)
			.setInitialDelay(workDelaySeconds, TimeUnit.SECONDS)
			.setConstraints(constraints())
			.addTag("pp_cloud_media")
			.addTag("pp_cloud_media_auto")
			.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
			.setInputData(workDataOf("owner" to accountId, "automatic" to true))
			.build()
		// UPDATE keeps the existing periodic schedule but swaps in the new constraints and input
		// data.
		workManager.enqueueUniquePeriodicWork(
			"cloud-media-auto",
			ExistingPeriodicWorkPolicy.UPDATE,
			request,
		)
	}

	// One immediate automatic run per account, so KEEP in enqueueAutomatic collapses repeats.
	private fun immediateName(accountId: String): String {
		return "cloud-media-immediate-$accountId"
	}

	// Owner "u1" gives "cloud-media-u1-selected-download" for downloadSelected and
	// "cloud-media-u1-s9-video" for an upload of song s9's video.
	private fun manualName(accountId: String, songId: String?, role: String?): String {
		return "cloud-media-$accountId-${songId ?: "selected"}-${role ?: "download"}"
	}

	// Builds one run for the worker; a song and role together make runTransfers upload only that
	// role.
	private fun request(
		accountId: String,
		songId: String? = null,
		role: String? = null,
		automatic: Boolean = false,
	): OneTimeWorkRequest {
		// constraints() is read at build time, so each request keeps the metered rule current when
		// it was built.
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
		// The extra tag lets automatic-off cancel automatic runs without touching manual ones.
		if (automatic) {
			request.addTag("pp_cloud_media_auto")
		}
		return request.build()
	}

	// Brings already queued requests in line with a changed metered setting.
	private suspend fun reapplyQueuedPolicy(workManager: WorkManager) {
		if (policy.value.paused) return
		val accountId = accounts.state.value.boundUserId ?: return
		val expected = if (policy.value.metered) NetworkType.CONNECTED else NetworkType.UNMETERED
		// Blocking get on the WorkManager future; safe here only because callers run it on the IO
		// dispatcher.
		val queued = workManager.getWorkInfosByTag("pp_cloud_media").get()
		// Only requeue when some pending work still carries the old network rule.
		if (queued.all { it.state.isFinished || it.constraints.requiredNetworkType == expected }) return
		// The immediate automatic run is only reapplied while automatic transfers are on.
		if (policy.value.automatic) {
			// Each unique name is handed to TransferWorkPolicy.reapply with the current metered
			// flag and a builder for a replacement request.
			TransferWorkPolicy.reapply(workManager, immediateName(accountId), policy.value.metered) {
				request(accountId, automatic = true)
			}
		}
		TransferWorkPolicy.reapply(workManager, manualName(accountId, null, null), policy.value.metered) {
			request(accountId)
		}
		// Manual upload names are per song and role, so every song is tried with both roles.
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

	// KEEP leaves a queued or running immediate run alone, so repeated policy edits add no
	// duplicates.
	internal fun enqueueAutomatic() {
		if (!scheduleWork || !policy.value.automatic || policy.value.paused) return
		val accountId = accounts.state.value.boundUserId ?: return
		WorkManager.getInstance(context).enqueueUniqueWork(
			immediateName(accountId),
			ExistingWorkPolicy.KEEP,
			request(accountId, automatic = true),
		)
	}

	// Song and role stay null, so the run downloads every selected role and uploads nothing.
	fun downloadSelected() {
		enqueue(null, null)
	}

	// Any role other than audio or video throws IllegalArgumentException before anything is
	// queued.
	fun upload(songId: String, role: String) {
		require(role in setOf("audio", "video"))
		enqueue(songId, role)
	}

	// owner() runs before the scheduleWork check, so a signed-out caller gets an exception even
	// when scheduling is off.
	private fun enqueue(songId: String?, role: String?) {
		val accountId = owner()
		if (!scheduleWork) return
		WorkManager.getInstance(context).enqueueUniqueWork(
			manualName(accountId, songId, role),
			ExistingWorkPolicy.KEEP,
			request(accountId, songId, role),
		)
		// The status changes only when work was actually queued.
		mutableStatus.value = "Media transfer queued. Existing playable files stay available."
	}

	// The single place that maps a choice to role names, shared by selection checks, retention
	// checks and the work list.
	private fun roles(choice: OfflineMedia): List<String> = when (choice) {
		OfflineMedia.METADATA_ONLY -> emptyList()
		OfflineMedia.AUDIO -> listOf("audio")
		OfflineMedia.AUDIO_AND_VIDEO -> listOf("audio", "video")
	}
	// Nulls become the text "null" inside the id.
	private fun stateId(songId: String?, role: String?, direction: String?): String =
		"$songId/$role/$direction"

	// Returns null when no shadow or no JSON is stored, which failed treats as zero earlier
	// failures.
	private suspend fun saved(
		accountId: String,
		songId: String?,
		role: String?,
		direction: String?,
	): MediaTransferState? =
		db.cloudSyncDao().shadow(
			ORIGIN,
			accountId,
			SPACE,
			"media_transfer",
			stateId(songId, role, direction),
		)?.shadowJson?.let { gson.fromJson(it, MediaTransferState::class.java) }

	internal companion object {
		/**
		 * Together with the owner these scope every binding and shadow row read or written here.
		 */
		const val ORIGIN = "https://sync.pitchplay.example"; const val SPACE = "private"
	}
	// Writes the shadow only when the state differs from the saved one.
	private suspend fun record(owner: String, state: MediaTransferState) {
		// Writes are skipped when equal, avoiding needless invalidation of cloud_sync_shadows,
		// which the observer in start watches.
		val id = stateId(state.songId, state.role, state.direction)
		if (saved(owner, state.songId, state.role, state.direction) != state) db.cloudSyncDao().putShadow(CloudSyncShadow(server = ORIGIN, accountId = owner, scope = SPACE, entityType = "media_transfer", entityId = id, shadowJson = gson.toJson(state)))
		// The in-memory map is updated even when the stored row is unchanged.
		mutableTransfers.value = mutableTransfers.value + (id to state)
	}
	// Rebuilds the transfer map from stored shadows, downgrading states whose local file or server reference no longer matches.
	suspend fun refreshStatus() {
		// Signed out leaves the current map untouched.
		val owner = accounts.state.value.boundUserId ?: return
		val binding = db.cloudSyncDao().binding(ORIGIN, owner, SPACE)
		val snapshot = db.cloudSyncDao().shadows(ORIGIN, owner, SPACE)
		val refreshed = buildMap {
			for (row in snapshot.filter { it.entityType == "media_transfer" && it.shadowJson != null }) {
				var state = gson.fromJson(row.shadowJson, MediaTransferState::class.java)
				// A missing binding also mismatches, so every state turns needs_review until the
				// library is bound again.
				if (state.generation != binding?.generation) state = state.copy(status = "needs_review")
				else when (state.status) {
					"ready_offline" -> {
						val song = db.songDao().getById(state.songId)
						val path = if (state.role == "audio") song?.audioPath else song?.videoPath
						val local = path?.let(::File)
						// Both size and modification time must match: a file rewritten at the same
						// size but with a new time becomes download_pending.
						val reusable = local != null && local.isFile && local.length() == state.bytes && local.lastModified() == state.modified
						if (!reusable) state = state.copy(status = "download_pending")
					}
					"retained" -> {
						// The retained copy counts only while the server's reference still has the
						// same hash and size.
						val current = personal.serverMediaReferences(state.songId)[state.role]
						if (current?.sha256 != state.sha256 || current?.bytes != state.bytes) state = state.copy(status = "reference_pending")
					}
				}
				put(row.entityId, state)
			}
		}
		// Replaces the whole map, dropping entries whose shadows are gone.
		mutableTransfers.value = refreshed
	}
	@Throws(MediaTransferException::class)
	private suspend fun live(owner: String, song: String, generation: String) {
		val dao = db.cloudSyncDao()
		if (dao.binding(ORIGIN, owner, SPACE)?.generation != generation) throw MediaTransferException("recovery_review_required")
		val shadow = dao.shadow(ORIGIN, owner, SPACE, "song", song)
		if (shadow?.syncEnabled != true) throw MediaTransferException("song_sync_paused")
	}

	/**
	 * isMetered and the policy flow are read again at every check, so a change in network or policy
	 * stops a run already in progress.
	 */
	// Aborts a media run once it is cancelled, too old, blocked by recovery, bound to another account, signed out or not allowed by the transfer policy.
	private fun checkCanRun(context: CoroutineContext, startedAt: Long, expectedUserId: String, foreground: Boolean) { context.ensureActive(); if (System.nanoTime() - startedAt > TimeUnit.MINUTES.toNanos(8)) throw MediaTransferException("waiting_for_better_connection"); if (personal.scheduling?.policy?.value?.blockedReason == "recovery") throw MediaTransferException("recovery_review_required"); if (accounts.state.value.boundUserId != expectedUserId) throw MediaTransferException("account_changed"); if (accounts.state.value.status !in setOf(CloudAccountRepository.Status.SIGNED_IN, CloudAccountRepository.Status.OFFLINE)) throw CloudHttpException(401); if (!MediaRunPolicy.allowed(true, policy.value.paused, !foreground, policy.value.automatic, isMetered(), policy.value.metered)) throw MediaTransferException(if (isMetered() && !policy.value.metered) "waiting_for_unmetered_network" else "transfers_paused") }
	// Retention is rechecked only when recheck is true, which upload passes for automatic runs, so
	// a manual upload of one role proceeds even if retention excludes it.
	private fun verifySelectionRetained(check: () -> Unit, recheck: Boolean, song: String, role: String) { check(); if (recheck && role !in roles(retention(song))) throw MediaTransferException("selection_changed") }
	// The digest returned by the upload must equal the one hashed beforehand; a difference means
	// the file changed in between.
	private fun verifyUpload(check: () -> Unit, file: File, expected: MediaDigest, transport: MediaTransport) { if (VerifiedMediaTransfer(transport, checkpoint = check).upload(file) != expected) throw MediaTransferException("source_changed") }
	// Unlike retention, the selection is rechecked on every call, manual or automatic.
	private fun verifySelectionHeld(check: () -> Unit, song: String, role: String) { check(); if (role !in roles(selection(song))) throw MediaTransferException("selection_changed") }
	private fun hexByte(b: Byte): CharSequence = "%02x".format(b)
	// The expected digest comes from the server reference; the returned file is what
	// attachDownloadedMedia records as the song's path.
	private fun downloadVerified(check: () -> Unit, reference: PersonalMediaReference, file: File, target: File, transport: MediaTransport) = VerifiedMediaTransfer(transport, checkpoint = check).download(MediaDigest(reference.sha256, reference.bytes), file, target)
	// A 401 during the transfer or the closing check reports the session token as rejected before rethrowing.
	private suspend fun <T> transfer(owner: String, generation: String, check: () -> Unit, block: (MediaTransport) -> T): T = accounts.authorizedCall(owner) { it }.let { session -> try { withContext(Dispatchers.IO){ block(transportFactory(session, generation, check)) }.also { accounts.authorizedCall(owner) { check() } } } catch (e: CloudHttpException) { if (e.status == 401) accounts.mediaUnauthorized(owner, session.token); throw e } }
	// Paused outcomes do not count as failures; after three failures the transfer waits for a better connection.
	private suspend fun failed(owner: String, song: String, role: String, direction: String, generation: String, error: Exception): Unit = if (error is CancellationException) throw error else saved(owner, song, role, direction).let { state -> val code = (error as? MediaTransferException)?.code; val http = error as? CloudHttpException; val paused = code in setOf("transfers_paused", "song_sync_paused", "selection_changed", "waiting_for_unmetered_network"); val failures = (state?.failures ?: 0) + if (paused) 0 else 1; val status = when { http?.status in setOf(403, 404, 409) -> "needs_review"; http?.status == 401 -> "auth_required"; paused -> "paused"; code == "device_storage_low" -> "device_storage_low"; code in setOf("recovery_review_required","download_verification_failed","source_changed") -> "needs_review"; failures >= 3 -> "waiting_for_better_connection"; else -> "transfer_pending" }; (state ?: MediaTransferState(song, role, direction, status, generation)).copy(status = status, failures = failures).let { record(owner, it) } }

	// Waits for a burst of table changes to settle; a newer invalidation cancels this one first.
	private suspend fun refreshAfterInvalidation() {
		// delay is cancellable, so a newer invalidation ends this call here before any refresh.
		delay(300)
		refreshStatus()
	}

	/**
	 * One media run for owner, as CloudMediaWorker asks for it: a song and role upload that role
	 * now; otherwise every selected role is downloaded, and an automatic run first uploads every
	 * retained role. Returns true when a failure is worth retrying.
	 */
	internal suspend fun runTransfers(owner: String, songId: String?, role: String?, automatic: Boolean): Boolean {
		// Without a binding there is no generation to check against, and false means the worker
		// does not retry.
		val generation = db.cloudSyncDao().binding(ORIGIN, owner, SPACE)?.generation ?: run {
			mutableStatus.value = "Sync this library before transferring media."
			return false
		}
		// The caller's context, so checkCanRun sees cancellation of the worker's coroutine.
		val job = coroutineContext
		val startedAt = System.nanoTime()
		// Manual runs count as foreground in the policy check.
		val check = { checkCanRun(job, startedAt, owner, !automatic) }
		val songs = db.songDao().getAll().map { it.id }
		// With song s1 retained as AUDIO and selected METADATA_ONLY, and s2 left at default
		// retention and selected AUDIO, an automatic run lists uploads s1/audio, s2/audio,
		// s2/video and then the download s2/audio.
		val work = if (songId != null && role != null) listOf(Triple(songId, role, "upload")) else
			(if (automatic) songs.flatMap { id -> roles(retention(id)).map { Triple(id, it, "upload") } } else emptyList()) +
				songs.flatMap { id -> roles(selection(id)).map { Triple(id, it, "download") } }
		var retry = false
		for ((song, kind, direction) in work) {
			// These wait for the user ("retry manually", "needs review"), so only manual runs retry them.
			if (automatic && saved(owner, song, kind, direction)?.status in setOf("waiting_for_better_connection", "needs_review")) continue
			// Each item fails on its own; the loop moves on after recording it.
			try {
				if (direction == "upload") upload(owner, song, kind, generation, automatic, check)
				else download(owner, song, kind, generation, check)
			} catch (error: Exception) {
				// failed rethrows cancellation, which ends the whole run instead of being
				// recorded.
				failed(owner, song, kind, direction, generation, error)
				// Only transfer_pending asks for a retry; paused, review and auth outcomes do not.
				retry = retry || saved(owner, song, kind, direction)?.status == "transfer_pending"
			}
		}
		mutableStatus.value = if (retry) "Some media transfers will be retried." else "Media transfers finished."
		return retry
	}

	// Uploads one role of a song unless the server already acknowledges these exact bytes.
	private suspend fun upload(owner: String, song: String, role: String, generation: String, automatic: Boolean, check: () -> Unit) {
		// The policy and account check runs before the binding and song checks.
		verifySelectionRetained(check, automatic, song, role)
		live(owner, song, generation)
		val local = db.songDao().getById(song) ?: throw MediaTransferException("source_unavailable")
		// A missing path becomes File(""), which is not a file.
		val file = File((if (role == "audio") local.audioPath else local.videoPath).orEmpty())
		val acknowledged = personal.serverMediaReferences(song)[role]?.let { MediaDigest(it.sha256, it.bytes) }
		// A role whose local file is gone while the server holds its copy has nothing to upload.
		if (!file.isFile && acknowledged != null) return record(owner, MediaTransferState(song, role, "upload", "retained", generation, acknowledged.sha256, acknowledged.bytes, verified = true))
		val state = saved(owner, song, role, "upload")
		// An unchanged file whose retained copy was verified needs no new hash.
		if (state != null && MediaRunPolicy.recoverable(state, acknowledged, generation) &&
			file.length() == state.bytes && file.lastModified() == state.modified) return
		// Taken before hashing, so an edit during the hash leaves a mismatched time that the next
		// run notices.
		val modified = file.lastModified()
		// Hashes the whole file, calling check along the way.
		val expected = VerifiedMediaTransfer.digest(file, check)
		// Equal digests mean the server already holds these bytes and nothing is sent.
		if (expected != acknowledged) {
			// The closing check in transfer rechecks retention for automatic runs.
			transfer(owner, generation, { verifySelectionRetained(check, automatic, song, role) }) { verifyUpload(check, file, expected, it) }
			// Recorded before the reference is queued, with the time taken before hashing.
			record(owner, MediaTransferState(song, role, "upload", "uploaded", generation, expected.sha256, expected.bytes, modified, verified = true))
			personal.queueVerifiedMediaReference(owner, song, role, expected.sha256, expected.bytes, generation)
		} else {
			// Still hashed and recorded, so the next run can skip rehashing through the shortcut
			// above.
			record(owner, MediaTransferState(song, role, "upload", "retained", generation, expected.sha256, expected.bytes, modified, verified = true))
		}
	}

	// Downloads one selected role kept on the server, unless this device already holds those bytes.
	private suspend fun download(owner: String, song: String, role: String, generation: String, check: () -> Unit) {
		// The selection must still include this role before any work starts.
		verifySelectionHeld(check, song, role)
		live(owner, song, generation)
		// No server copy means nothing to download and nothing recorded.
		val reference = personal.serverMediaReferences(song)[role] ?: return
		val expected = MediaDigest(reference.sha256, reference.bytes)
		val local = db.songDao().getById(song) ?: return
		// Blank or missing paths count as no local file.
		val current = (if (role == "audio") local.audioPath else local.videoPath)?.takeIf { it.isNotBlank() }?.let(::File)
		val state = saved(owner, song, role, "download")
		// The size must match; then either the stored digest and time match, or a fresh hash
		// equals the reference. Same size with a new time forces a rehash.
		val held = current != null && current.isFile && current.length() == expected.bytes &&
			(state?.sha256 == expected.sha256 && state.modified == current.lastModified() || VerifiedMediaTransfer.digest(current, check) == expected)
		// Files are named by their SHA-256 in cloud-media, so identical content shares one path;
		// the .part file is the partial target.
		val target = if (held) current!! else {
			val directory = File(context.filesDir, "cloud-media")
			val extension = if (role == "audio") "m4a" else "mp4"
			transfer(owner, generation, { verifySelectionHeld(check, song, role) }) {
				downloadVerified(check, reference, File(directory, "${expected.sha256}.part"), File(directory, "${expected.sha256}.$extension"), it)
			}.also { personal.attachDownloadedMedia(owner, song, role, reference, it.path, generation) }
		}
		// Stores the target's time so refreshStatus can confirm the file is unchanged.
		record(owner, MediaTransferState(song, role, "download", "ready_offline", generation, expected.sha256, expected.bytes, target.lastModified(), verified = true))
	}
}
