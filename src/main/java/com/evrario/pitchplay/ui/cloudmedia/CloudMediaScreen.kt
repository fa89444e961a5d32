package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository
import com.evrario.pitchplay.data.cloudmedia.RetentionState
import kotlinx.coroutines.launch

@Composable
fun CloudMediaScreen(repository: CloudMediaRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val policy by repository.policy.collectAsState()
    val songs by repository.songs.collectAsState(emptyList())
    val status by repository.status.collectAsState()
    val transfers by repository.transfers.collectAsState()
    // Keyed on repository, so start runs once per repository instance and always before the first
    // refresh.
    LaunchedEffect(repository) { repository.start(); repository.refreshStatus() }
    // Restarts whenever the song list or policy changes, cancelling any refresh still running for
    // the previous keys.
    LaunchedEffect(songs, policy) { repository.refreshStatus() }
    var message by remember { mutableStateOf<String?>(null) }
    // Runs a repository call and shows a hint when it is refused.
    fun action(block: () -> Unit) { try { block(); message = null } catch (_: Exception) { message = "Sign in and enable library sync before choosing media." } }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onBack) { Text("Back") }; Text("Offline media", style = MaterialTheme.typography.headlineSmall); Text("Choose what to keep on this device. Changing a choice keeps existing downloaded files. Upload only media you intend to store on your server.")
            // Each checkbox passes the other two current flags unchanged, so only its own flag
            // changes.
            Row { Checkbox(policy.paused, { v -> action { repository.configure(v, policy.automatic, policy.metered) } }); Text("Pause transfers") }
            Row { Checkbox(policy.automatic, { v -> action { repository.configure(policy.paused, v, policy.metered) } }); Text("Automatically transfer retained and selected media") }
            Row { Checkbox(policy.metered, { v -> action { repository.configure(policy.paused, policy.automatic, v) } }); Text("Allow metered connections") }
            Button({ action { repository.downloadSelected() } }, enabled = !policy.paused) { Text("Download selected") }
            // A hint stays in place of status until a later action succeeds.
            Text(message ?: status) }
        items(songs, key = { it.id }) { song ->
            val state = transfers[song.id]
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows without transfer state show as unselected.
                Checkbox(state?.selected == true, { checked -> action { repository.select(song.id, checked) } })
                Column(Modifier.weight(1f)) {
                    Text(state?.name ?: song.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val label = when (state?.retention) {
                        RetentionState.RETAINED -> "On device"
                        RetentionState.REMOVED -> "Kept on server"
                        // Covers both a song with no transfer state and a state with no retention;
                        // while paused these rows show no label.
                        null -> if (policy.paused) "" else "Selected for download"
                        else -> state?.retention?.name?.lowercase()?.replace('_', ' ') ?: ""
                    }
                    Text(if (state == null) song.fileName else "${state.transfer.name.lowercase().replace('_', ' ')} • $label")
                    state?.message?.takeIf { it.isNotBlank() }?.let { Text(it) }
                }
                // busy is shared by every row, so one upload in flight disables all Upload buttons
                // until it finishes or fails; finally re-enables them either way. A failed upload
                // shows the same hint as action, but a successful one leaves an earlier hint in
                // place.
                Button({ scope.launch { busy = true; try { repository.upload(song) } catch (_: Exception) { message = "Sign in and enable library sync before choosing media." } finally { busy = false } } }, enabled = !busy && state?.canUpload == true) { Text("Upload") }
                if (state?.canCancel == true) {
                    Button({ action { repository.cancel(song.id) } }) { Text("Cancel") }
                }
                if (state?.canDeleteLocal == true) TextButton({ action { repository.deleteLocal(song) } }) { Text("Delete local") }
                if (state?.canDeleteRemote == true) TextButton({ action { repository.deleteRemote(song) } }) { Text("Delete remote") }
            }
        }
    }
}
