/*
 * Compose screen that shows the offline media policy as checkboxes, a download button and a status
 * line, followed by one card per song. It collects the repository's policy, songs, status and
 * transfers flows as Compose state. Every user action goes through runCloudMediaAction, which
 * clears the shared error message on success or sets a sign-in hint on any exception.
 */
package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository

@Composable
fun CloudMediaScreen(repository: CloudMediaRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // One flag for the whole screen, handed to every song card.
    val removing = remember { mutableStateOf(false) }
    // Kept as a State object, not only delegated, so it can be passed to each card.
    val policyState = repository.policy.collectAsState()
    val policy by policyState
    val songs by repository.songs.collectAsState(emptyList())
    val status by repository.status.collectAsState()
    val transfers = repository.transfers.collectAsState()
    // Keyed on the repository, so start runs again only when a different repository instance is
    // passed in.
    LaunchedEffect(repository) { repository.start(); repository.refreshStatus() }
    // Also fires on first composition, so status is refreshed twice at startup.
    LaunchedEffect(songs, policy) { repository.refreshStatus() }
    val error = remember { mutableStateOf<String?>(null) }
    val message by error
    fun action(block: () -> Unit) = runCloudMediaAction(error, block)
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onBack, content = CloudMediaScreenSingletons.backButtonLambda); Text("Offline media", style = MaterialTheme.typography.headlineSmall); Text("Choose what to keep on this device. Changing a choice keeps existing downloaded files. Upload only media you intend to store on your server.")
            // Each checkbox sends its new value plus the current values of the other two, so
            // configure always gets the full triple in the order paused, automatic, metered.
            Row { Checkbox(policy.paused, { v -> action { repository.configure(v, policy.automatic, policy.metered) } }); Text("Pause transfers") }
            Row { Checkbox(policy.automatic, { v -> action { repository.configure(policy.paused, v, policy.metered) } }); Text("Automatically transfer retained and selected media") }
            Row { Checkbox(policy.metered, { v -> action { repository.configure(policy.paused, policy.automatic, v) } }); Text("Allow metered connections") }
            // Disabled while transfers are paused.
            Button({ action { repository.downloadSelected() } }, enabled = !policy.paused, content = CloudMediaScreenSingletons.downloadSelectedLambda)
            // An error message hides the status text until a later action succeeds and clears it.
            Text(message ?: status) }
        // Keying by song id keeps each card's state with its song when the list changes order.
        items(songs, key = { it.id }) { song ->
            Card(Modifier.fillMaxWidth()) { CloudMediaContent(song, repository, error, scope, removing, transfers, policyState) }
        }
    }
}

// Runs a repository call and shows a hint when it is refused.
internal fun runCloudMediaAction(error: MutableState<String?>, block: () -> Unit) { try { block(); error.value = null } catch (_: Exception) { error.value = "Sign in and enable library sync before choosing media." } }
