package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.cloud.CloudHttpException
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
) {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    private var historyLocal: JsonObject? = null

    /**
     * Takes the same lock as sync actions, so media rows are never written during a sync, and the
     * transaction writes the attach fully or not at all.
     */
    suspend fun attachDownloadedMedia(expectedOwner: String, songId: String, role: String, reference: PersonalMediaReference, path: String, expectedGeneration: String?): Unit = mutex.withLock {
        // Any other role throws IllegalArgumentException before the database is touched.
        require(role == "audio" || role == "video")
        withContext(Dispatchers.IO) {
            db.withTransaction {
                attachDownloadedMediaRows(expectedOwner, expectedGeneration, songId, role, reference, path)
            }
        }
    }

    // Runs a sync step under the lock, keeping the busy flag and the status text up to date.
    private suspend fun action(block: suspend () -> Unit) = mutex.withLock {
        // The finally block clears busy on every exit, cancellation included.
        mutableState.value = mutableState.value.copy(busy = true)
        // Cancellation is rethrown before the broad Exception catch, so a cancelled caller is not
        // reported as a paused sync.
        try { withContext(Dispatchers.IO) { block() } }
        catch (exception: CancellationException) { throw exception }
        catch (exception: CloudHttpException) {
            mutableState.value = mutableState.value.copy(busy = false, status = "Sign in again. Local edits and pending operations are retained.")
        } catch (exception: PersonalSyncException) {
            // Quarantine is set only for these two codes; any other sync error clears an earlier
            // quarantine flag.
            mutableState.value = mutableState.value.copy(
                busy = false,
                status = "Private sync paused: ${exception.code}. Your local edits are retained.",
                quarantined = exception.code in setOf(
                    "generation_changed",
                    "snapshot_required",
                ),
            )
        } catch (exception: Exception) {
            mutableState.value = mutableState.value.copy(busy = false, status = exception.message ?: "Private sync paused; local data is retained.")
        } finally { mutableState.value = mutableState.value.copy(busy = false) }
    }

    /**
     * Each history change drops historyLocal, so later reads cannot use a value from before the
     * change.
     */
    fun invalidateHistoryPreview() { historyLocal = null; mutableState.value = state.value.copy(history = state.value.history?.copy(preview = null)) }
    fun closeHistory() { historyLocal = null; mutableState.value = state.value.copy(history = null) }
    fun showHistoryVersions() { historyLocal = null; mutableState.value = state.value.copy(history = state.value.history?.copy(audit = null, preview = null)) }
}
