/*
 * A no-argument action that asks the repository to retain one offline media choice for a song,
 * handing the call as a block to runCloudMediaAction with the shared error state.
 */
package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository
import com.evrario.pitchplay.data.cloudmedia.OfflineMedia
import com.evrario.pitchplay.data.db.Song

internal class RetainWithError(
    private val repository: CloudMediaRepository,
    private val song: Song,
    private val choice: OfflineMedia,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        runCloudMediaAction(error) {
            repository.retain(
                song = song.id,
                choice = choice,
            )
        }
    }
}
