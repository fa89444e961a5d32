/*
 * Renders the group catalog screen from the repository's state flow and its local song flow, and
 * every button launches a suspend repository call on the screen's coroutine scope. The screen then
 * redraws from whatever state the repository emits next. The top section lists groups and lets the
 * user create, join or select one. Once a group is active, the screen shows membership tools, join
 * requests and a contribution builder that collects checked song fields, marker alternatives and a
 * lyric excerpt. It also shows a confirmation card for the pending preview, then the proposal and
 * catalog lists. Per-group and per-song inputs are remembered with those keys, so switching either
 * one resets them.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository
import kotlinx.coroutines.launch

@Composable
fun GroupCatalogScreen(repository: GroupCatalogRepository, onBack: () -> Unit) {
    // The State object is kept alongside the delegated value because the proposal and catalog item
    // builders below receive the State itself rather than a snapshot of it.
    val stateDelegate = repository.state.collectAsState()
    val state by stateDelegate
    // The local songs flow needs an initial value; until it emits, no song chips appear and the
    // contribution builder cannot start.
    val localDelegate = repository.localSongs.collectAsState(initial = emptyList())
    val localSongs by localDelegate
    val scope = rememberCoroutineScope()
    // The create and join fields are not keyed, so their text survives switching between groups.
    var newShortName by remember { mutableStateOf("") }
    var newDisplayName by remember { mutableStateOf("") }
    // Keyed by the active group, so selecting another group clears the member id and closes any
    // open curator-transfer dialog.
    var memberId by remember(state.active) { mutableStateOf("") }
    var confirmingCuratorTransfer by remember(state.active) { mutableStateOf(false) }
    var selectedSongId by remember(state.active) { mutableStateOf<String?>(null) }
    // Keyed by both group and song, so picking another song discards the checked fields, marker
    // choices, excerpt offsets and replacement text.
    var selectedFields by remember(state.active, selectedSongId) { mutableStateOf(setOf<String>()) }
    var selectedMarkerAlternatives by remember(state.active, selectedSongId) { mutableStateOf(mapOf<String, Set<String>>()) }
    var excerptStart by remember(state.active, selectedSongId) { mutableStateOf("") }
    var excerptEnd by remember(state.active, selectedSongId) { mutableStateOf("") }
    var replacementText by remember(state.active, selectedSongId) { mutableStateOf("") }
    // Groups are refreshed once per repository instance when the screen enters composition.
    LaunchedEffect(repository) { repository.refreshGroups() }
    // Reruns whenever the group or the chosen song changes, and loads markers only when both are
    // set; the loaded markers arrive through state.markers.
    LaunchedEffect(state.active, selectedSongId) {
        selectedSongId?.let { 
            if (state.active != null) {
                repository.loadMarkers(it)
            }
        }
    }
    // The dialog closes before the transfer is launched, and the transfer uses whatever member id
    // is in the field at confirmation time.
    if (confirmingCuratorTransfer) {
        AlertDialog(
            onDismissRequest = { confirmingCuratorTransfer = false },
            confirmButton = { TextButton(onClick = { confirmingCuratorTransfer = false; scope.launch { repository.transferCurator(memberId) } }, content = transferRoleButtonLabel) },
            dismissButton = { TextButton(onClick = { confirmingCuratorTransfer = false }, content = cancelButtonLabel) },
            title = transferCuratorRoleTitle,
            text = transferCuratorRoleMessage)
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Group catalogs", style = MaterialTheme.typography.headlineSmall)
            Text(state.message)
            Text("Confirmed group actions retry automatically according to your metadata sync settings. Contribution and adoption previews still require confirmation.")
            // Most actions are disabled while the repository reports busy, which keeps a second
            // call from starting during one in progress.
            TextButton(onClick = { scope.launch { repository.retryQueued() } }, enabled = !state.busy) { Text("Retry group actions") }
            TextButton(onClick = { scope.launch { refreshGroups(repository) } }, enabled = !state.busy, content = refreshGroupsButtonLabel)
            // A chip shows as selected when its group id equals state.active; tapping it asks the
            // repository to switch groups.
            state.groups.forEach { group -> FilterChip(selected = state.active == group.id, onClick = { scope.launch { repository.selectGroup(group.id) } }, label = { Text(group.name) }, enabled = !state.busy) }
            OutlinedTextField(newShortName, { newShortName = it }, label = groupShortNameLabel)
            OutlinedTextField(newDisplayName, { newDisplayName = it }, label = newGroupDisplayNameLabel)
            // Creating needs both names to be non-blank, while joining (line below) sends only the
            // short name.
            TextButton(onClick = { scope.launch { repository.createGroup(newShortName, newDisplayName) } }, enabled = !state.busy && newShortName.isNotBlank() && newDisplayName.isNotBlank()) { Text("Create private group") }
            TextButton(onClick = { scope.launch { repository.requestJoin(newShortName) } }, enabled = !state.busy && newShortName.isNotBlank()) { Text("Request to join or find group") }
        }
        // Everything from here down is shown only while a group is active.
        if (state.active != null) {
            item {
                // The curator check is called during composition, so the membership controls
                // follow whatever the repository answers on each recomposition.
                if (repository.isCurator()) {
                    Text("Group membership", style = MaterialTheme.typography.titleLarge)
                    OutlinedTextField(memberId, { memberId = it }, label = existingAccountIdLabel)
                    Row { TextButton(onClick = { scope.launch { repository.setMember(memberId, true) } }, enabled = !state.busy && memberId.isNotBlank()) { Text("Add a member") }; TextButton(onClick = { scope.launch { repository.setMember(memberId, false) } }, enabled = !state.busy && memberId.isNotBlank()) { Text("Remove a member") } }
                    TextButton(onClick = { confirmingCuratorTransfer = true }, enabled = !state.busy && memberId.isNotBlank(), content = transferCuratorRoleEllipsisButtonLabel)
                }
                // Join requests from every group arrive together, and only those whose groupId
                // matches the active group are listed.
                val requests = state.joinRequests.filter { it.asJsonObject.get("groupId").asString == state.active }
                requests.forEach { request ->
                    val requestJson = request.asJsonObject
                    Text("${requestJson.get("username").asString}: ${requestJson.get("state").asString}")
                    // Approve and reject are offered only to a curator and only for requests still
                    // in the "pending" state.
                    if (repository.isCurator() && requestJson.get("state").asString == "pending") {
                        Row { TextButton(onClick = { scope.launch { AcceptJoin(repository, requestJson).run() } }, enabled = !state.busy) { Text("Review approve") }; TextButton(onClick = { scope.launch { DeclineJoin(repository, requestJson).run() } }, enabled = !state.busy) { Text("Review reject") } }
                    }
                }
                Text("Offer selected content", style = MaterialTheme.typography.titleLarge)
                Text("Only checked fields and the excerpt you specify appear in the proposal. Media must already be uploaded and synced.")
                localSongs.forEach { song -> FilterChip(selected = selectedSongId == song.id, onClick = { selectedSongId = song.id }, label = { Text(song.title) }, enabled = !state.busy) }
                selectedSongId?.let { songId ->
                    val fields = listOf("title" to "Title", "artist" to "Artist", "lyrics" to "Full lyrics", "pitchSemitones" to "Pitch", "speedPercent" to "Speed", "metronomeBpm" to "Tempo", "metronomeTimeSig" to "Meter", "audio" to "Audio", "video" to "Video")
                    // Toggling rebuilds the immutable set (plus or minus the key) so the
                    // reassignment triggers recomposition.
                    fields.forEach { (field, label) ->
                        Row { Checkbox(checked = selectedFields.contains(field), onCheckedChange = { checked -> selectedFields = if (checked) selectedFields + field else selectedFields - field }); Text(label) }
                    }
                    // The heading appears only when the loaded song has markers.
                    if (state.markers.isNotEmpty()) {
                        Text("Selected markers", style = MaterialTheme.typography.titleMedium)
                    }
                    state.markers.forEachIndexed { index, marker ->
                        val remote = marker.catalog?.let { JsonParser.parseString(it).asJsonObject }
                        // The name falls back from the local label to the catalog label to
                        // "Marker", and the position falls back the same way to 0 ms.
                        val changeName = marker.label ?: remote?.get("label")?.asString ?: "Marker"
                        val changePosition = marker.positionMs ?: remote?.get("positionMs")?.asLong ?: 0L
                        Text("${index + 1}. $changeName · $changePosition ms")
                        // The offered choice depends on the marker. A null local position means a
                        // local deletion, so only removal is offered. A new marker offers position
                        // and label as one option. A marker deleted in the catalog offers restore
                        // with all three keys. Otherwise position and label are separate options.
                        val alternatives = when {
                            marker.positionMs == null -> listOf(setOf("deleted") to "Remove from catalog")
                            marker.isNew -> listOf(setOf("positionMs", "label") to "Offer new marker (position and label together)")
                            remote != null && remote.get("deleted")?.asBoolean == true -> listOf(setOf("positionMs", "label", "deleted") to "Restore marker with selected position and label")
                            else -> listOf(setOf("positionMs") to "Position", setOf("label") to "Label")
                        }
                        alternatives.forEach { (choices, choiceLabel) ->
                            Row {
                                // An option counts as checked only when all of its keys are in the
                                // marker's set. For example, checking Position gives {uuid:
                                // {positionMs}} and checking Label then gives {positionMs, label}.
                                // Unchecking both removes the uuid entirely, so an empty map
                                // really means no marker choices.
                                Checkbox(checked = selectedMarkerAlternatives[marker.uuid]?.containsAll(choices) == true, onCheckedChange = { checked ->
                                    val current = selectedMarkerAlternatives[marker.uuid].orEmpty()
                                    val next = if (checked) current + choices else current - choices
                                    selectedMarkerAlternatives = if (next.isEmpty()) selectedMarkerAlternatives - marker.uuid else selectedMarkerAlternatives + (marker.uuid to next)
                                })
                                Text(choiceLabel)
                            }
                        }
                    }
                    // The catalog lyrics are read from songs[songId].lyrics; a missing path or a
                    // JSON null yields an empty string, which hides the excerpt editor.
                    val remoteLyrics = state.catalog.getAsJsonObject("songs")?.getAsJsonObject(songId)?.get("lyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                    // Once full lyrics are checked, the excerpt editor is removed and its offsets
                    // are cleared by the dispose effect.
                    if (remoteLyrics.isNotEmpty() && !selectedFields.contains("lyrics")) {
                        // Keyed on group, song and lyrics text, so a changed catalog text starts
                        // with a fresh selection.
                        var excerpt by remember(state.active, songId, remoteLyrics) { mutableStateOf(TextFieldValue(remoteLyrics)) }
                        // The stored offsets go with the selection: they are cleared when the
                        // lyrics change or the editor is hidden by checking full lyrics.
                        DisposableEffect(state.active, songId, remoteLyrics) { onDispose { excerptStart = ""; excerptEnd = "" } }
                        Text("Optional: select a word or verse in the catalog lyrics, then enter your offered replacement.")
                        OutlinedTextField(
                            excerpt,
                            { candidate ->
                                // The text stays fixed; only the selection is taken over and stored as code point offsets.
                                excerpt = candidate.copy(text = remoteLyrics)
                                // Selection indices are UTF-16 positions, clamped to the text
                                // length, then counted as code points. For "a😀b" with 'b'
                                // selected, the selection is 3..4, which stores a start of 2 and
                                // an end of 3.
                                excerptStart = remoteLyrics.codePointCount(0, minOf(candidate.selection.min, remoteLyrics.length)).toString()
                                excerptEnd = remoteLyrics.codePointCount(0, minOf(candidate.selection.max, remoteLyrics.length)).toString()
                            },
                            readOnly = true,
                            label = { Text("Catalog lyrics") }
                        )
                        OutlinedTextField(replacementText, { replacementText = it }, label = { Text("Offered replacement excerpt") })
                    }
                    // The excerpt is sent only when both offsets parse. A collapsed selection
                    // still sets both offsets, so tapping the lyrics alone is enough to enable the
                    // button.
                    Button(onClick = { scope.launch { repository.previewContribution(songId, selectedFields, excerptStart.toIntOrNull()?.let { start -> excerptEnd.toIntOrNull()?.let { end -> Triple(start, end, replacementText) } }, selectedMarkerAlternatives) } }, enabled = !state.busy && (selectedFields.isNotEmpty() || selectedMarkerAlternatives.isNotEmpty() || (excerptStart.toIntOrNull() != null))) { Text("Review proposal") }
                }
            }
            // Copied to a local value so the null check holds for the rest of the block.
            val preview = state.preview
            if (preview != null) {
                // The item key includes the destination group, so a preview for another group is a
                // distinct list item.
                item("preview-${preview.group}") {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // The heading is chosen from the action: "adopt", "review" and any
                            // other value map to adoption, curator decisions and contribution.
                            Text("Confirm ${if (preview.action == "adopt") "adoption" else if (preview.action == "review") "curator decisions" else "contribution"}", style = MaterialTheme.typography.titleLarge)
                            // Shows the group's name when it is in the loaded list, otherwise the
                            // raw group id.
                            Text("Destination: ${state.groups.firstOrNull { it.id == preview.group }?.name ?: preview.group}")
                            val body = JsonParser.parseString(preview.body).asJsonObject
                            when (preview.action) {
                                "adopt" -> {
                                    // Every entry of the adoption's changes is listed. A "markers"
                                    // object is expanded into one line per resulting marker; any
                                    // other field is shown as label and display value.
                                    val changes = body.getAsJsonObject("changes")
                                    changes.entrySet().forEach { (field, value) ->
                                        if (field == "markers" && value.isJsonObject) {
                                            Text("Resulting markers:")
                                            value.asJsonObject.entrySet().forEach { (_, encoded) ->
                                                val marker = encoded.asJsonObject
                                                Text("${marker.get("label")?.asString ?: "Marker"} · ${marker.get("positionMs")?.asLong ?: 0L} ms${if (marker.get("deleted")?.asBoolean == true) " — removed" else ""}")
                                            }
                                        } else {
                                            Text("${fieldLabel(field)} → ${display(value)}")
                                        }
                                    }
                                    // Per-change decisions are counted by value. For example, {a:
                                    // accept, b: accept, c: decline} gives "2 accept, 1 decline".
                                    val counts = body.getAsJsonObject("decisions").entrySet().groupingBy { it.value.asString }.eachCount()
                                    Text("Individual decisions: ${counts.entries.joinToString { "${it.value} ${it.key}" }}")
                                }
                                "review" -> {
                                    // Change ids in the accept and decline arrays are resolved
                                    // against the stored proposal named by proposalId; ids with no
                                    // stored change produce only the Accept or Decline word.
                                    val proposal = state.proposals.getAsJsonObject("proposals")?.getAsJsonObject(body.get("proposalId").asString)
                                    listOf("accept", "decline").forEach { decision ->
                                        body.getAsJsonArray(decision).forEach { id ->
                                            Text(if (decision == "accept") "Accept" else "Decline")
                                            proposal?.getAsJsonObject("changes")?.getAsJsonObject(id.asString)?.let { ChangeText(it) }
                                        }
                                    }
                                    Text("Reason: ${body.get("reason").asString}")
                                }
                                "withdraw" -> Text("Withdraw the remaining submitted changes. Reason: ${body.get("reason").asString}")
                                "proposals" -> body.getAsJsonArray("changes").forEach { ChangeText(it.asJsonObject) }
                                else -> {}
                            }
                            // Confirmation is handed to ConfirmPreview with the repository, and it
                            // is disabled while busy like the other actions.
                            Button(onClick = { scope.launch { ConfirmPreview(repository).run() } }, enabled = !state.busy) { Text("Confirm submission") }
                        }
                    }
                }
            }
            // A missing "proposals" object gives an empty list, so no proposal items are emitted.
            val proposals = state.proposals.getAsJsonObject("proposals")?.entrySet()?.toList().orEmpty()
            // Keys are prefixed with the active group and a list tag, which keeps proposal and
            // catalog keys distinct from each other and across groups.
            items(proposals.size, GroupCatalogItemKey({ "${state.active}-proposal-${it.key}" }, proposals), GroupCatalogItemContentType(GroupCatalogNullContentType, proposals)) { ProposalItemContent(proposals, stateDelegate, repository, scope)(this, it) }
            val songs = state.catalog.getAsJsonObject("songs")?.entrySet()?.toList().orEmpty()
            items(songs.size, GroupCatalogItemKey({ "${state.active}-catalog-${it.key}" }, songs), GroupCatalogItemContentType(GroupCatalogNullContentType, songs)) { CatalogEntryItemContent(songs, stateDelegate, scope, repository, localDelegate)(this, it) }
        }
    }
}
/**
 * Titles a change as the lyric excerpt or by its field label, then shows the base and offered
 * values. Surrounding text is added when the context has "before", along with a dependency count
 * when dependsOn is non-empty. For a marker position or label with a null base value, a note
 * explains that position and label go together.
 */
@Composable internal fun ChangeText(change: JsonObject) { val target = change.getAsJsonObject("target"); val title = if (target.get("entity").asString == "lyrics") "Selected lyric excerpt" else fieldLabel(target.get("field").asString); Text(title, style = MaterialTheme.typography.labelLarge); Text("From: ${display(change.get("baseValue"))}"); Text("Offer: ${display(change.get("proposedValue"))}"); val context = change.getAsJsonObject("context"); if (context.has("before")) Text("Context: ${context.get("before").asString} [selected excerpt] ${context.get("after").asString}"); if (change.getAsJsonArray("dependsOn").size() > 0) Text("Requires ${change.getAsJsonArray("dependsOn").size()} related changes."); if (target.get("entity").asString == "marker" && change.get("baseValue").isJsonNull && target.get("field").asString in setOf("positionMs", "label")) Text("New marker: position and label are selected together.") }
/**
 * Null or JSON null shows "(empty)", a primitive shows its string, an object carrying sha256 is
 * described by its byte count, and any other structure gets a generic phrase.
 */
private fun display(value: JsonElement?): String { if (value == null || value.isJsonNull) return "(empty)"; if (value.isJsonPrimitive) return value.asString; if (value.isJsonObject && value.asJsonObject.has("sha256")) return "Verified media (${value.asJsonObject.get("bytes").asLong} bytes)"; return "Selected structured content" }
/**
 * Unlisted fields fall back to their key with the first character upper-cased, so "artist" becomes
 * "Artist".
 */
private fun fieldLabel(field: String): String = when (field) { "label" -> "Marker label"; "positionMs" -> "Marker position"; "deleted" -> "Marker removal"; "pitchSemitones" -> "Pitch"; "speedPercent" -> "Playback speed"; "metronomeBpm" -> "Tempo"; "metronomeTimeSig" -> "Meter"; "lyricsSource" -> "Lyrics source"; "durationSec" -> "Duration"; else -> field.replaceFirstChar { it.uppercase() } }
