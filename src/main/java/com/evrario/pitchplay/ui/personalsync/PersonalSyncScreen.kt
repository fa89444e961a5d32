/*
 * Renders the private-library sync screen as one scrolling Compose column that is driven entirely
 * by the repository's observed state. Each optional part of that state (restore, legacy migration,
 * pending review, enrollment preview, per-song history) shows its own section. The user's unsaved
 * picks for each section live in remember blocks keyed on that part of the state, so a new object
 * from the repository discards earlier picks and reseeds the defaults. Buttons launch repository
 * suspend calls in the screen's coroutine scope, and almost every control is disabled while
 * state.busy is true.
 */
package com.evrario.pitchplay.ui.personalsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import kotlinx.coroutines.launch

@Composable
fun PersonalSyncScreen(repository: PersonalSyncRepository, onBack: () -> Unit) {
    // collectAsState without an initial value reads the flow's current value, so every change the
    // repository publishes recomposes the whole screen.
    val state by repository.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on state.preview, so each new preview resets the selection to every local song it
    // lists; an absent preview gives an empty set.
    val selected = remember(state.preview) {
        mutableStateOf(state.preview?.local?.keys ?: emptySet())
    }
    // Seeds every reviewed song as MERGE and pre-ticks "keep mine" only for fields this device
    // changed. For example, with base "A", local "B" and server "C", the field differs locally, so
    // Mine is kept. A field with local "A" and server "C" is left unticked and takes the server
    // value.
    val reviewChoices = remember(state.review) {
        mutableStateOf(
            state.review?.songs?.associate {
                it.id to PersonalSyncRepository.ReviewSelection(
                    PersonalSyncRepository.ReviewMode.MERGE,
                    it.fields.filter { field -> field.local != field.base }.map { field -> field.key }.toSet()
                )
            } ?: emptyMap()
        )
    }
    // Null means no order decision has been made. The submit button and confirmReview treat
    // this as nothing chosen for order until a chip is tapped.
    val reviewOrder = remember(state.review) {
        mutableStateOf<PersonalSyncRepository.OrderSelection?>(null)
    }
    // Every restored song starts selected; the user unticks the ones that should stay paused.
    val selectedRestoreKeys = remember(state.restore) {
        mutableStateOf(state.restore?.songs?.keys ?: emptySet())
    }
    // Starts empty on purpose: the confirm button below stays disabled until each selected link
    // has an explicit Mine or Theirs choice.
    val linkModes = remember(state.preview) { mutableStateOf(emptyMap<String, PersonalSyncRepository.ReviewMode>()) }
    // Counts are held as text so the fields can show partial or invalid input; they are prefilled
    // with each link's historicalCount.
    val linkCounts = remember(state.preview) {
        mutableStateOf(
            state.preview?.links?.associate { it.id to it.historicalCount.toString() } ?: emptyMap<String, String>()
        )
    }
    // Same text-based prefill as for links, keyed on state.legacy so a new legacy report resets
    // the edits.
    val legacyCounts = remember(state.legacy) {
        mutableStateOf(state.legacy?.songs?.associate { it.id to it.historicalCount.toString() } ?: emptyMap<String, String>())
    }
    // The review acknowledgement resets to unticked whenever a new legacy report arrives.
    val legacyReviewed = remember(state.legacy) { mutableStateOf(false) }
    // Runs once per repository instance while the screen is in composition, not on every
    // recomposition.
    LaunchedEffect(repository) { repository.refreshLocal() }
    // The history dialog is composed outside the column, so it shows over the screen whenever the
    // repository holds history for a song.
    state.history?.let {
        PersonalHistoryDialog(repository, it, state.busy, state.message)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("Private library sync", style = MaterialTheme.typography.headlineSmall)
        Text(state.message)
        // Scheduling controls appear only when the repository exposes a scheduling object. Its
        // policy is a separate flow collected here.
        repository.scheduling?.let { scheduling ->
            val policy by scheduling.policy.collectAsState()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Automatic metadata sync",
                    modifier = Modifier.weight(1f)
                )
                Switch(
                    checked = policy.automatic,
                    onCheckedChange = { scheduling.configure(automatic = it) }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Allow metadata on metered networks",
                    modifier = Modifier.weight(1f)
                )
                Switch(
                    checked = policy.allowMetered,
                    onCheckedChange = { scheduling.configure(allowMetered = it) }
                )
            }
            // "auth" and "recovery" get specific messages; any other non-null reason falls through
            // to the generic pending-review text.
            policy.blockedReason?.let { reason ->
                Text(
                    when (reason) {
                        "auth" -> "Automatic sync is waiting for sign-in."
                        "recovery" -> "Automatic sync is waiting for recovery review."
                        else -> "Automatic sync is waiting for you to review pending changes or sync manually."
                    }
                )
            }
        }
        // The progress bar is the only busy signal shown; the actions below read the same flag to
        // disable themselves.
        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text(
            "Sync shares song details, lyrics, jump points and playback settings with your other signed-in devices. Use Offline media in Settings to choose audio and video downloads."
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                enabled = !state.busy,
                onClick = { scope.launch { prepareEnrollment(repository) } }
            ) { Text("Preview") }
            // Sync and Refresh both need at least one known song. Preview stays available with an
            // empty list so that enrollment can start.
            Button(
                enabled = !state.busy && state.songs.isNotEmpty(),
                onClick = { scope.launch { syncNow(repository) } }
            ) { Text("Sync") }
        }
        OutlinedButton(
            enabled = !state.busy && state.songs.isNotEmpty(),
            onClick = { scope.launch { prepareReview(repository) } }
        ) { Text("Refresh") }
        if (state.archives.isNotEmpty()) {
            HorizontalDivider()
            Text("Restored cloud history", style = MaterialTheme.typography.titleMedium)
            // Labels are numbered from 1 by list position, so "backup 1" is always the first
            // archive in state.archives.
            state.archives.forEachIndexed { index, archive ->
                Text(
                    "Restored backup ${index + 1}: ${archive.songs} song records, ${archive.pending} archived pending requests"
                )
                if (!archive.sameOwner) {
                    Text(
                        "This backup belongs to another account. Its private data cannot upload through the signed-in account."
                    )
                }
                // Archives from another account are listed, but their review button is never
                // enabled.
                OutlinedButton(
                    enabled = !state.busy && archive.sameOwner,
                    onClick = { scope.launch { prepareRestoreActivation(repository, archive) } }
                ) { Text("Review backup ${index + 1}") }
            }
        }
        state.restore?.let { restore ->
            Text("Select restored songs to reconcile", style = MaterialTheme.typography.titleMedium)
            Text(
                "${restore.pending} old requests remain archived. The next step compares current local and server values before creating new requests. Unselected songs remain paused."
            )
            // The warning does not block the button; it only tells the user that reconciliation
            // starts fresh.
            if (restore.generationChanged) {
                Text("The server generation changed after this backup; fresh reconciliation is required.")
            }
            // Each entry is destructured as song id to display title; only the id goes into the
            // selection set.
            restore.songs.forEach { (songId, title) ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = songId in selectedRestoreKeys.value,
                        enabled = !state.busy,
                        onCheckedChange = {
                            selectedRestoreKeys.value = if (it) selectedRestoreKeys.value + songId
                            else selectedRestoreKeys.value - songId
                        }
                    )
                    Text(title, modifier = Modifier.padding(top = 12.dp))
                }
            }
            // At least one song must be ticked, because an empty set would reconcile nothing.
            Button(
                enabled = !state.busy && selectedRestoreKeys.value.isNotEmpty(),
                onClick = { scope.launch { confirmRestoreActivation(repository, selectedRestoreKeys.value) } }
            ) { Text("Compare and reconcile selected local copies") }
        }
        state.legacy?.let { legacy ->
            HorizontalDivider()
            Text("Legacy server migration", style = MaterialTheme.typography.titleMedium)
            Text(
                "Every old jump-point occurrence gets a separate stable identity; existing identities stay. Review tag spelling below. Existing server data remains in its prior history."
            )
            Text(
                "Historical counts below are added to the listed distinct play events. If an old total already includes those events, subtract them before confirming."
            )
            legacy.songs.forEach { song ->
                Text(song.title, style = MaterialTheme.typography.titleSmall)
                Text("${song.markers} jump points; ${song.events} distinct play events")
                song.tagMappings.forEach { Text(it) }
                // Once legacy.submitted is true, the count fields lock, but the button label below
                // switches to the submitted wording.
                OutlinedTextField(
                    value = legacyCounts.value[song.id].orEmpty(),
                    onValueChange = { legacyCounts.value = legacyCounts.value + (song.id to it) },
                    enabled = !state.busy && !legacy.submitted,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Historical playback count") }
                )
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = legacyReviewed.value,
                    enabled = !state.busy,
                    onCheckedChange = { legacyReviewed.value = it }
                )
                Text("I reviewed the marker, tag and playback-count mapping", modifier = Modifier.padding(top = 12.dp))
            }
            // toLongOrNull maps blank or non-numeric text to null, and -1 then fails the check.
            // For example, "", "3.5" and "-2" all disable the button, while "0" enables it. If the
            // legacy report has no songs, all() on an empty map is true, so only the reviewed box
            // gates the button.
            Button(
                // Every count must be a whole number of zero or more.
                enabled = !state.busy && legacyReviewed.value &&
                    legacyCounts.value.values.all { (it.toLongOrNull() ?: -1L) >= 0L },
                onClick = {
                    scope.launch {
                        // The button is enabled only when every entry parses as a whole number.
                        confirmLegacyMigration(repository, legacyCounts.value)
                    }
                }
            ) { Text(if (legacy.submitted) "Migration submitted" else "Confirm migration review and submit") }
        }
        state.review?.let { review ->
            HorizontalDivider()
            Text("Review pending changes", style = MaterialTheme.typography.titleMedium)
            // This notice is informational; the choices below are submitted the same way whether
            // or not the generation changed.
            if (review.generationChanged) {
                Text(
                    "The server was recovered. Your archived pending requests will stay preserved; these choices create new reviewed changes."
                )
            }
            Text(
                "Mine keeps this device's values. Theirs uses server values. Merge lets you choose individual fields and combine lyrics. Actual playback events are preserved with every choice and reconciled by their identities."
            )
            Text("Mine: ${review.localSource}; Theirs: ${review.serverSource}")
            review.order?.let { order ->
                Text("Song order", style = MaterialTheme.typography.titleMedium)
                // Ids with no known title are shown as the raw id instead of being dropped.
                Text("Before: ${order.base.joinToString { order.titles[it] ?: it }}")
                Text("Mine: ${order.local.joinToString { order.titles[it] ?: it }}")
                Text("Theirs: ${order.server.joinToString { order.titles[it] ?: it }}")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Every ReviewMode entry becomes a chip, and tapping one replaces the whole
                    // order selection. MERGE concatenates local then server and keeps first
                    // occurrences. For example, local [a, b] and server [b, c] give [a, b, c].
                    PersonalSyncRepository.ReviewMode.entries.forEach { mode ->
                        FilterChip(
                            selected = reviewOrder.value?.mode == mode,
                            enabled = !state.busy,
                            onClick = {
                                reviewOrder.value = PersonalSyncRepository.OrderSelection(
                                    mode,
                                    when (mode) {
                                        PersonalSyncRepository.ReviewMode.MINE -> order.local
                                        PersonalSyncRepository.ReviewMode.THEIRS -> order.server
                                        PersonalSyncRepository.ReviewMode.MERGE ->
                                            (order.local + order.server).distinct()
                                    }
                                )
                            },
                            label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) }
                        )
                    }
                }
                // For Mine and Theirs the displayed result is read straight from the review,
                // ignoring the stored list. For Merge it comes from selection.merged, which holds
                // any Up/Down reordering.
                reviewOrder.value?.let { selection ->
                    val chosen = when (selection.mode) {
                        PersonalSyncRepository.ReviewMode.MINE -> order.local
                        PersonalSyncRepository.ReviewMode.THEIRS -> order.server
                        else -> selection.merged
                    }
                    Text("Result: ${chosen.joinToString { order.titles[it] ?: it }}")
                    if (selection.mode == PersonalSyncRepository.ReviewMode.MERGE) {
                        // Reordering is offered only in Merge. Up is disabled on the first row and
                        // Down on the last, because the neighbour index must lie within
                        // chosen.indices.
                        chosen.forEachIndexed { index, songId ->
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                Text(order.titles[songId] ?: songId, modifier = Modifier.weight(1f))
                                // The swap builds a new list and a new OrderSelection instead of
                                // mutating in place, so the state change is observed and the
                                // screen recomposes.
                                listOf(-1, 1).forEach { delta ->
                                    TextButton(
                                        enabled = !state.busy && index + delta in chosen.indices,
                                        onClick = {
                                            // Swap the song with its neighbour in the merged order.
                                            val target = index + delta
                                            val moved = chosen.toMutableList()
                                            moved[index] = chosen[target]
                                            moved[target] = chosen[index]
                                            reviewOrder.value = PersonalSyncRepository.OrderSelection(selection.mode, moved)
                                        }
                                    ) { Text(if (delta < 0) "Up" else "Down") }
                                }
                            }
                        }
                    }
                }
            }
            review.songs.forEach { item ->
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                // The fallback applies only when a song id is missing from reviewChoices. Normally
                // every reviewed song was seeded when state.review arrived.
                val choice = reviewChoices.value[item.id] ?: PersonalSyncRepository.ReviewSelection(
                    PersonalSyncRepository.ReviewMode.MERGE
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    PersonalSyncRepository.ReviewMode.entries.forEach { mode ->
                        FilterChip(
                            selected = choice.mode == mode,
                            enabled = !state.busy,
                            onClick = {
                                reviewChoices.value = reviewChoices.value + (item.id to choice.copy(mode = mode))
                            },
                            label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) }
                        )
                    }
                }
                // Songs with no differing fields still get mode chips and a result preview.
                if (item.fields.isEmpty()) Text("Current local and server values agree.")
                item.fields.forEach { field ->
                    Text(field.label, style = MaterialTheme.typography.titleSmall)
                    Text("Before: ${field.base}")
                    Text("Mine: ${field.local}")
                    Text("Theirs: ${field.server}")
                    // Per-field checkboxes exist only in Merge; Mine and Theirs ignore mineFields
                    // when the result is computed.
                    if (choice.mode == PersonalSyncRepository.ReviewMode.MERGE) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Ticking adds the field key to mineFields and unticking removes it;
                            // keys are compared as plain strings.
                            Checkbox(
                                checked = field.key in choice.mineFields,
                                enabled = !state.busy,
                                onCheckedChange = { keep ->
                                    val fields = if (keep) {
                                        choice.mineFields + field.key
                                    } else {
                                        choice.mineFields - field.key
                                    }
                                    reviewChoices.value =
                                        reviewChoices.value + (item.id to choice.copy(mineFields = fields))
                                }
                            )
                            Text("Keep mine for this field", modifier = Modifier.padding(top = 12.dp))
                        }
                        // Lyrics alone get a free-text merge. Until the user types, the text shown
                        // follows the "keep mine" box: local if ticked, server otherwise.
                        if (field.key == "lyrics") {
                            val lyrics = choice.mergedLyrics
                                ?: if (field.key in choice.mineFields) field.local else field.server
                            // The first keystroke stores mergedLyrics. From then on the typed text
                            // wins over the checkbox default, until it is reset below.
                            OutlinedTextField(
                                value = lyrics,
                                enabled = !state.busy,
                                onValueChange = {
                                    reviewChoices.value =
                                        reviewChoices.value + (item.id to choice.copy(mergedLyrics = it))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Merged lyrics") }
                            )
                            // Setting mergedLyrics back to null returns the field to the
                            // checkbox-driven default.
                            if (choice.mergedLyrics != null) {
                                TextButton(
                                    onClick = {
                                        reviewChoices.value =
                                            reviewChoices.value + (item.id to choice.copy(mergedLyrics = null))
                                    }
                                ) { Text("Use default merged lyrics") }
                            }
                        }
                    }
                }
                // The result is computed from the full local and server song objects with the
                // current choice. A null result means the chosen outcome deletes the song.
                val preview = PersonalSyncRepository.chooseSong(item.local, item.server, choice)
                Text("Result preview", style = MaterialTheme.typography.titleSmall)
                if (preview == null) Text("Remove this song")
                else {
                    // If the result has no title, the review item's title is shown instead.
                    Text(preview.get("title")?.asString ?: item.title)
                    item.fields.forEach { field ->
                        val value = when {
                            field.key == "lyrics" && choice.mergedLyrics != null &&
                                choice.mode == PersonalSyncRepository.ReviewMode.MERGE -> choice.mergedLyrics
                            choice.mode == PersonalSyncRepository.ReviewMode.MINE ||
                                (choice.mode == PersonalSyncRepository.ReviewMode.MERGE &&
                                    field.key in choice.mineFields) -> field.local
                            else -> field.server
                        }
                        Text("${field.label}: $value")
                    }
                    // An "existence" field marks a song present on only one side. The full
                    // resulting record is listed because there is no field-by-field comparison to
                    // rely on.
                    if (item.fields.any { it.key == "existence" }) {
                        // JSON nulls and absent keys both show as "None", so a cleared artist or
                        // lyrics is displayed explicitly.
                        val artist = preview.get("artist")?.takeUnless { it.isJsonNull }?.asString ?: "None"
                        Text("Artist: $artist")
                        val lyrics = preview.get("lyrics")?.takeUnless { it.isJsonNull }?.asString ?: "None"
                        Text("Lyrics: $lyrics")
                        // Missing pitch and speed display as 0 semitones and 100 percent.
                        val pitch = preview.get("pitchSemitones")?.asInt ?: 0
                        val speed = preview.get("speedPercent")?.asInt ?: 100
                        Text("Pitch: $pitch; speed: $speed%")
                        // Markers are an object keyed by id, and only their values are read.
                        // positionMs is divided by 1000.0, so 90500 shows as 90.5s.
                        preview.getAsJsonObject("markers")?.entrySet()?.forEach { (_, marker) ->
                            val seconds = marker.asJsonObject.get("positionMs").asLong / 1000.0
                            Text("Jump point: ${seconds}s \u00b7 ${marker.asJsonObject.get("label").asString}")
                        }
                    }
                }
                HorizontalDivider()
            }
            // reviewChoices is non-empty whenever the review lists any song, so in practice the
            // order check matters only for a review with songs missing.
            Button(
                enabled = !state.busy && (reviewChoices.value.isNotEmpty() || reviewOrder.value != null),
                onClick = {
                    scope.launch {
                        confirmReview(repository, reviewChoices.value, reviewOrder.value)
                    }
                }
            ) { Text("Submit reviewed changes") }
        }
        // Shown independently of the review section, so the notice stays visible even when no
        // review is loaded.
        if (state.recoveryRequired) Text(
            "The server was recovered or its history changed. Pending operations are retained; reconciliation is required before uploading again."
        )
        // Only a positive count shows the notice; zero hides it.
        if (state.conflicts > 0) Text(
            "${state.conflicts} conflicts require explicit review. Affected songs are paused; other songs can sync."
        )
        state.preview?.let { preview ->
            HorizontalDivider()
            Text("Enrollment preview", style = MaterialTheme.typography.titleMedium)
            Text(preview.warning)
            Text("Existing server songs: ${preview.remote.size}")
            preview.remote.forEach { Text("• $it") }
            Text("Choose local songs to sync:")
            // Each row toggles its id in selected. Unticking a linked song also hides its link
            // section and drops it from the confirm check.
            preview.local.forEach { (songId, title) ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = songId in selected.value,
                        enabled = !state.busy,
                        onCheckedChange = { checked ->
                            selected.value = if (checked) selected.value + songId
                            else selected.value - songId
                        }
                    )
                    Text(title, modifier = Modifier.padding(top = 12.dp))
                }
            }
            // Link sections are built only for songs currently selected, in the order of
            // preview.links.
            preview.links.forEach { link ->
                if (link.id in selected.value) {
                    HorizontalDivider()
                    Text("Link existing copy: ${link.title}", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${link.pairedMarkers} exact marker occurrences can be linked. " +
                            "${link.localOnlyMarkers} are only local; ${link.serverOnlyMarkers} are only on the server. " +
                            "Row numbers are not shared identities."
                    )
                    link.fields.forEach { field ->
                        Text(field.label, style = MaterialTheme.typography.titleSmall)
                        Text("Local: ${field.local}")
                        Text("Server: ${field.server}")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Links offer only Mine or Theirs; Merge is not available when linking an
                        // existing server copy.
                        listOf(
                            PersonalSyncRepository.ReviewMode.MINE,
                            PersonalSyncRepository.ReviewMode.THEIRS
                        ).forEach { mode ->
                            FilterChip(
                                selected = linkModes.value[link.id] == mode,
                                enabled = !state.busy,
                                onClick = { linkModes.value = linkModes.value + (link.id to mode) },
                                label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) }
                            )
                        }
                    }
                    // The same text field mechanism as the legacy counts; an empty or negative
                    // value keeps the confirm button disabled.
                    Text(
                        "Historical counts are reconciled, not added together. The count below is added to ${link.eventCount} distinct server plays. Review any overlap in imported totals."
                    )
                    OutlinedTextField(
                        value = linkCounts.value[link.id].orEmpty(),
                        enabled = !state.busy,
                        onValueChange = { linkCounts.value = linkCounts.value + (link.id to it) },
                        label = { Text("Historical playback count") }
                    )
                }
            }
            Text(
                "Legacy playback totals become an explicit initial baseline. Each existing jump point keeps a distinct stable identity, including duplicates."
            )
            // Unselected links are filtered out first, so their missing mode or count does not
            // block confirmation. With no links selected, all() on an empty list is true.
            Button(
                // Every selected link needs a chosen side and a count of zero or more.
                enabled = !state.busy && preview.links.filter { it.id in selected.value }.all { link ->
                    linkModes.value[link.id] != null &&
                        (linkCounts.value[link.id]?.toLongOrNull() ?: -1L) >= 0L
                },
                onClick = {
                    scope.launch {
                        confirmEnrollment(repository, preview, selected, linkModes, linkCounts)
                    }
                }
            ) { Text("Confirm reviewed sync") }
        }
        // Every known song gets a pause switch and a history button, whatever other sections are
        // shown.
        state.songs.forEach { song ->
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(song.title)
                    if (song.pending) Text("Local changes pending")
                }
                // The switch shows song.enabled from repository state and never toggles locally,
                // so it flips only after setEnabled publishes new state.
                Switch(
                    checked = song.enabled,
                    enabled = !state.busy,
                    onCheckedChange = { enabled ->
                        scope.launch { setSongEnabled(repository, song, enabled) }
                    }
                )
            }
            // Loading history sets state.history, which opens the dialog composed at the top of
            // the screen.
            TextButton(
                enabled = !state.busy,
                onClick = { scope.launch { loadSongHistory(repository, song) } }
            ) { Text("View history") }
            if (!song.enabled) {
                Text("Paused here. Existing server and device copies remain.")
            }
        }
    }
}
