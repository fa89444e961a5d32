/*
 * Shows one song's cloud media controls: radio groups for what the server keeps and what this
 * device keeps, buttons to remove local audio or video, a status line for each transfer of this
 * song, and upload buttons. Current choices are read from the repository and the transfer and
 * policy states. Every click handler is built by a helper that receives the same errorState, and
 * the remove buttons share removingState, which disables them all while it is true.
 */
package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository
import com.evrario.pitchplay.data.cloudmedia.MediaPolicy
import com.evrario.pitchplay.data.cloudmedia.MediaTransferState
import com.evrario.pitchplay.data.cloudmedia.OfflineMedia
import com.evrario.pitchplay.data.db.Song

import java.io.File

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.CloudMediaContent(
    song: Song,
    repository: CloudMediaRepository,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    removingState: MutableState<Boolean>,
    transfersState: State<Map<String, MediaTransferState>>,
    policyState: State<MediaPolicy>
) {
    Column(Modifier.padding(12.dp)) {
        Text(
            song.title,
            style = MaterialTheme.typography.titleMedium
        )
        Text("Keep on server (requires Sync to my devices):")

        // Server retention options; here METADATA_ONLY is labelled "None" rather than "Metadata
        // only".
        listOf(
            OfflineMedia.METADATA_ONLY to "None",
            OfflineMedia.AUDIO to "Audio",
            OfflineMedia.AUDIO_AND_VIDEO to "Audio and video"
        ).forEach { (value, label) ->
            Row {
                RadioButton(
                    selected = repository.retention(song.id) == value,
                    onClick = RetainWithError(repository, song, value, errorState)
                )
                Text(label)
            }
        }

        Text("Keep on this device:")

        listOf(
            OfflineMedia.METADATA_ONLY to "Metadata only",
            OfflineMedia.AUDIO to "Audio",
            OfflineMedia.AUDIO_AND_VIDEO to "Audio and video"
        ).forEach { (value, label) ->
            Row {
                RadioButton(
                    selected = repository.selection(song.id) == value,
                    onClick = SelectWithError(repository, song, value, errorState)
                )
                Text(label)
            }
        }

        Row {
            // Each role string goes to both the remove action and its label. A button appears only
            // for a non-blank path, so a song with an audio path and a null video path gets only
            // an "audio" button.
            listOf("audio" to song.audioPath, "video" to song.videoPath)
                .forEach { (role, path) ->
                    if (!path.isNullOrBlank()) {
                        TextButton(
                            onClick = RemoveDownloadAction(scope, removingState, repository, song, role, errorState),
                            enabled = !removingState.value
                        ) { RemoveDownloadLabel(role) }
                    }
                }
        }

        // Transfers are matched by songId on the values, so map keys play no part in the filter.
        val songTransfers = transfersState.value
            .values
            .filter { it.songId == song.id }

        // This fallback text appears only when no transfer mentions the song, and it depends only
        // on whether the audio or video file exists on disk.
        if (songTransfers.isEmpty()) {
            Text(
                when {
                    File(song.audioPath).isFile -> "Saved here; server retention has not been verified."
                    song.videoPath != null && File(song.videoPath).isFile ->
                        "Saved here; server retention has not been verified."
                    else -> "No verified local media is available yet."
                }
            )
        }

        // Known status codes get fixed wording, and any other code just has its underscores turned
        // into spaces, so "queued_retry" reads "queued retry".
        songTransfers.forEach { transfer ->
            val state = when (transfer.status) {
                "ready_offline" -> "ready offline"
                "retained" -> "retained on server"
                "uploaded", "reference_pending" -> "verified upload; reference sync pending"
                "waiting_for_better_connection" -> "waiting for a better connection; retry manually"
                "needs_review" -> "needs review"
                else -> transfer.status.replace('_', ' ')
            }
            // Any direction other than "upload" is shown as a download.
            val direction = if (transfer.direction == "upload") "retention" else "download"
            val role = transfer.role.replaceFirstChar { it.uppercase() }
            // For example, role "audio", direction "upload" and status "retained" read "Audio
            // retention: retained on server".
            Text("$role $direction: $state")
        }

        Row {
            // Uploads are disabled while the media policy is paused or when the song has no local
            // path for that role.
            TextButton(
                onClick = UploadAudioWithError(repository, song, errorState),
                enabled = !policyState.value.paused && song.audioPath.isNotBlank()
            ) { CloudMediaScreenSingletons.uploadAudioLambda(this) }

            TextButton(
                onClick = UploadVideoWithError(repository, song, errorState),
                enabled = !policyState.value.paused && !song.videoPath.isNullOrBlank()
            ) { CloudMediaScreenSingletons.uploadVideoLambda(this) }
        }
    }
}
