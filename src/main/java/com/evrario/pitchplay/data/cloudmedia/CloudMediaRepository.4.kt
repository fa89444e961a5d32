package com.evrario.pitchplay.data.cloudmedia

import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.cloud.CloudHttpException
import com.evrario.pitchplay.data.personalsync.PersonalMediaReference
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * isMetered and the policy flow are read again at every check, so a change in network or policy
 * stops a run already in progress.
 */
class CloudMediaRepository(private val accounts: CloudAccountRepository, private val personal: PersonalSyncRepository, private val isMetered: () -> Boolean, private val policy: StateFlow<MediaPolicy>) {
    // Aborts a media run once it is cancelled, too old, blocked by recovery, bound to another account, signed out or not allowed by the transfer policy.
    private fun CloudMediaRepository.checkCanRun(context: CoroutineContext, startedAt: Long, repository: CloudMediaRepository, expectedUserId: String, foreground: Boolean) { context.ensureActive(); if (System.nanoTime() - startedAt > TimeUnit.MINUTES.toNanos(8)) throw MediaTransferException("waiting_for_better_connection"); if (repository.personal.scheduling?.policy?.value?.blockedReason == "recovery") throw MediaTransferException("recovery_review_required"); if (repository.accounts.state.value.boundUserId != expectedUserId) throw MediaTransferException("account_changed"); if (repository.accounts.state.value.status !in setOf(CloudAccountRepository.Status.SIGNED_IN, CloudAccountRepository.Status.OFFLINE)) throw CloudHttpException(401); if (!MediaRunPolicy.allowed(true, repository.policy.value.paused, foreground, repository.policy.value.automatic, repository.isMetered(), repository.policy.value.metered)) throw MediaTransferException(if (repository.isMetered() && !repository.policy.value.metered) "waiting_for_unmetered_network" else "transfers_paused") }
    /**
     * The run check goes first, so cancellation, sign-out or policy aborts win over a selection
     * change. Retention is only rechecked when recheck is true. A dropped role raises
     * "selection_changed", which failed() records as paused and does not count as a failure.
     */
    private fun CloudMediaRepository.verifySelectionRetained(check: () -> Unit, recheck: Boolean, repository: CloudMediaRepository, song: String, role: String) { check(); if (recheck && role !in repository.roles(repository.retention(song))) throw MediaTransferException("selection_changed") }
    /**
     * The digest the upload returns must equal the expected one, so a file that changed after its
     * digest was taken fails as "source_changed". failed() marks that as needs_review.
     */
    private fun CloudMediaRepository.verifyUpload(check: () -> Unit, file: File, expected: MediaDigest, transport: MediaTransport) { if (VerifiedMediaTransfer(transport, check = check).upload(file) != expected) throw MediaTransferException("source_changed") }
    /**
     * Unlike verifySelectionRetained, this always checks the role against the current selection,
     * not against retention.
     */
    private fun CloudMediaRepository.verifySelectionHeld(check: () -> Unit, repository: CloudMediaRepository, song: String, role: String) { check(); if (role !in repository.roles(repository.selection(song))) throw MediaTransferException("selection_changed") }
    /**
     * Always two lowercase hex digits: byte 10 gives "0a" and byte -1 gives "ff".
     */
    private fun hexByte(b: Byte): CharSequence = "%02x".format(b)
    /**
     * The expected digest is built from the reference's sha256 and byte count. The check is passed
     * in, so run checks also apply during the download.
     */
    private fun CloudMediaRepository.downloadVerified(check: () -> Unit, reference: PersonalMediaReference, file: File, target: File, transport: MediaTransport) = VerifiedMediaTransfer(transport, check = check).download(MediaDigest(reference.sha256, reference.bytes), file, target)
    // A 401 during the transfer or the closing check reports the session token as rejected before rethrowing.
    private suspend fun <T> transfer(owner: String, generation: String, check: () -> Unit, block: (MediaTransport) -> T): T = accounts.authorizedCall(owner) { it }.let { context -> try { withContext(Dispatchers.IO){ block(CloudMediaTransport(accounts, generation, check, this@CloudMediaRepository, context)) }.also { accounts.authorizedCall(owner) { check() } } } catch (e: CloudHttpException) { if (e.status == 401) accounts.mediaUnauthorized(owner, context.token); throw e } }
    // Paused outcomes do not count as failures; after three failures the transfer waits for a better connection.
    private suspend fun CloudMediaRepository.failed(owner: String, song: String, role: String, direction: String, generation: String, error: Exception): Unit = if (error is CancellationException) throw error else saved(owner, song, role, direction).let { state -> val code = (error as? MediaTransferException)?.code; val http = error as? CloudHttpException; val paused = code in setOf("transfers_paused", "song_sync_paused", "selection_changed", "waiting_for_unmetered_network"); val failures = (state?.failures ?: 0) + if (paused) 0 else 1; val status = when { http?.status in setOf(403, 404, 409) -> "needs_review"; http?.status == 401 -> "auth_required"; paused -> "paused"; code == "device_storage_low" -> "device_storage_low"; code in setOf("recovery_review_required","download_verification_failed","source_changed") -> "needs_review"; failures >= 3 -> "waiting_for_better_connection"; else -> "transfer_pending" }; (state ?: MediaTransferState(song, role, direction, status, generation)).copy(status = status, failures = failures).let { record(owner, it) } }
}
