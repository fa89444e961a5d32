package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository
import com.evrario.pitchplay.data.db.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content lambda for one lazy-list row; the card shows items[index]. The error, removing and
 * transfer states are shared by every row built from one instance.
 */
internal class SongCardItem(
    private val items: List<Song>,
    private val repository: CloudMediaRepository,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val removingState: MutableState<Boolean>,
    private val transfersState: State<List<TransferItem>>,
    private val policyState: State<DownloadPolicy>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws; the lazy list must be sized from the
        // same list.
        val song = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(song.title)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("size: unknown")
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            Text("Local: ${if (song.isLocal) "yes" else "no"}")
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Only a running or queued transfer for this song counts, so finished or
                    // failed ones no longer disable the download button or show status text.
                    val activeTransfer = transfersState.value.firstOrNull {
                        it.item.id == song.id && (it.status == TransferStatus.RUNNING || it.status == TransferStatus.QUEUED)
                    }
                    // A queued transfer leaves this false, so no progress bar is shown for it.
                    val isDownloading = activeTransfer?.status == TransferStatus.RUNNING
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            Button(
                                onClick = {
                                    if (song.backCloudProvider != null) {
                                        // Clears any earlier message so it is not shown while this
                                        // preview runs.
                                        errorState.value = null
                                        scope.launch {
                                            val result = runCatching {
                                                repository.playSong(song, repositoryMeta = false, writeCache = false)
                                            }
                                            // Only a failure writes the error; on success it stays
                                            // null.
                                            if (result.isFailure) {
                                                errorState.value = result.exceptionOrNull()?.message ?: "Preview failed."
                                            }
                                        }
                                    }
                                },
                                enabled = song.backCloudProvider != null,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Preview")
                            }
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            // Enabled only under the ALWAYS or DEFAULT policy, for a song not yet
                            // local, with no running transfer.
                            Button(
                                onClick = {
                                    scope.launch {
                                        // The metadata refresh runs only if downloadSong returns
                                        // without throwing; a throw from either call ends up in
                                        // the error message.
                                        runCatching {
                                            repository.downloadSong(song)
                                            repository.refreshCloudMeta()
                                        }.onFailure { error ->
                                            errorState.value = error.message ?: "Download failed."
                                        }
                                    }
                                },
                                enabled = (policyState.value == DownloadPolicy.ALWAYS || policyState.value == DownloadPolicy.DEFAULT) && !song.isLocal && !isDownloading,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Download now")
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        // This flag is shared by every card, so while one removal
                                        // runs, every Remove button is disabled.
                                        removingState.value = true
                                        runCatching {
                                            repository.removeSongWithLocalCleanup(song)
                                        }.onSuccess {
                                            // The error state also carries this success notice.
                                            errorState.value = "Song removed."
                                        }.onFailure { error ->
                                            errorState.value = error.message ?: "Remove failed."
                                        }
                                        // Reached after success or failure, because runCatching
                                        // captures the exception, so the buttons are enabled
                                        // again.
                                        removingState.value = false
                                    }
                                },
                                enabled = !removingState.value,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Remove from Pitch&Play")
                            }
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            // Enabled only for songs already stored locally.
                            FilledTonalButton(
                                onClick = {
                                    scope.launch {
                                        repository.addLocalSongToLibrary(song)
                                    }
                                },
                                enabled = song.isLocal,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Add to library")
                            }
                        }
                    }
                    if (isDownloading) {
                        // The progress lambda reads the transfer's latest value and falls back to
                        // 0f if there is none.
                        LinearProgressIndicator(
                            progress = { activeTransfer?.progress ?: 0f },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Queued and running transfers each show their own label; with no active
                    // transfer, nothing is shown.
                    if (activeTransfer?.status == TransferStatus.QUEUED) {
                        Text("Queued", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        if (activeTransfer?.status == TransferStatus.RUNNING) {
                            Text("Downloading", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            },
        )
    }
}
