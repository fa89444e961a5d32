/*
 * A no-argument action that uploads a song's audio through the repository, wrapped in
 * runCloudMediaAction with the error state.
 */
package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository
import com.evrario.pitchplay.data.db.Song

internal class UploadAudioWithError(
    private val repository: CloudMediaRepository,
    private val song: Song,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        runCloudMediaAction(error) {
            repository.upload(
                songId = song.id,
                role = "audio",
            )
        }
    }
}
