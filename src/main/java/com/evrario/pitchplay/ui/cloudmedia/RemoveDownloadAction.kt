/*
 * Removes one role's download for a song on the given coroutine scope, with a busy flag and an
 * error message held as Compose state.
 */
package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository
import com.evrario.pitchplay.data.db.Song
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveDownloadAction(
    private val scope: CoroutineScope,
    private val removing: MutableState<Boolean>,
    private val repository: CloudMediaRepository,
    private val song: Song,
    private val role: String,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launch, so the flag is already true when invoke returns.
        removing.value = true
        scope.launch {
            try {
                repository.removeDownload(song.id, role)
                error.value = null
            } catch (exception: Exception) {
                // Cancellation is rethrown rather than shown as an error message.
                if (exception is CancellationException) throw exception
                error.value = exception.message ?: "Download kept; removal could not be verified."
            } finally {
                // Cleared on success, failure and cancellation alike.
                removing.value = false
            }
        }
    }
}
