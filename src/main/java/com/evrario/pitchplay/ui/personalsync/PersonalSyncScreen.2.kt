/*
 * Renders the personal sync settings screen. It shows the background sync policy, a reorderable
 * playlist, per-song review choices, a preview of incoming songs and identity links, and per-song
 * sync switches. The repository's state flow decides which songs, reviews and preview entries
 * appear. The user's choices live only in remembered local state until an Apply or Apply review
 * button launches a suspend repository call on the composition's coroutine scope. The shown code
 * never clears these local maps and sets after a call, so earlier choices stay on screen.
 */
package com.evrario.pitchplay.ui.personalsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.OrderSelection
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.ReviewMode
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.ReviewSelection
import com.evrario.pitchplay.data.personalsync.PersonalSyncScheduler
import java.util.Collections
import kotlinx.coroutines.launch

@Composable
fun PersonalSyncScreen(
    repository: PersonalSyncRepository,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val state by repository.state.collectAsStateWithLifecycle()

    // Plain remember keeps these choices only while the screen stays in composition; they are not
    // saved across activity recreation. Every map is keyed by song id or review id.
    var selectedSongIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var reviewSelections by remember { mutableStateOf<Map<String, ReviewSelection>>(emptyMap()) }
    var orderSelection by remember { mutableStateOf(OrderSelection()) }
    var reviewModes by remember { mutableStateOf<Map<String, ReviewMode>>(emptyMap()) }
    var reviewNotes by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) {
            Text("Back to Settings")
        }

        // The text shows the policy's string form, so its wording depends on how Policy renders
        // itself.
        val policy: PersonalSyncScheduler.Policy by repository.observePolicy().collectAsStateWithLifecycle()
        Text("Background sync: $policy")

        // Playlist order: each entry can be moved one step up or down.
        val selection = orderSelection
        // The click handlers capture this order list and selection from the current composition,
        // so each move works on the order as last drawn.
        val order = selection.order
        order.forEachIndexed { index, songId ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(songId, modifier = Modifier.weight(1f))
                for (delta in listOf(-1, 1)) {
                    // The button is enabled only when the neighbour lies within the list. With
                    // three entries, Up is off at index 0 and Down is off at index 2. Clicking
                    // Down at index 1 swaps positions 1 and 2. Copying the selection keeps its
                    // other fields while replacing only the order.
                    TextButton(
                        onClick = {
                            val reordered = order.toMutableList()
                            Collections.swap(reordered, index, delta + index)
                            orderSelection = selection.copy(order = reordered)
                        },
                        enabled = index + delta in order.indices,
                    ) {
                        Text(if (delta < 0) "Up" else "Down")
                    }
                }
            }
        }

        state.reviewSongs.forEach { song ->
            val songSelection = reviewSelections[song.id] ?: ReviewSelection()
            Row {
                ReviewMode.entries.forEach { mode ->
                    FilterChip(
                        selected = songSelection.mode == mode,
                        onClick = {
                            reviewSelections = reviewSelections + (song.id to songSelection.copy(mode = mode))
                        },
                        label = {
                            Text(
                                when (mode) {
                                    // Every mode other than MINE and THEIRS is labelled Merge.
                                    ReviewMode.MINE -> "Mine"
                                    ReviewMode.THEIRS -> "Theirs"
                                    else -> "Merge"
                                },
                            )
                        },
                    )
                }
            }
            song.fields.forEach { field ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // mineFields holds field keys. Ticking a box adds its key to the set and
                    // unticking removes it, so the checkbox shows whether that key is present.
                    Checkbox(
                        checked = field.key in songSelection.mineFields,
                        onCheckedChange = { checked ->
                            reviewSelections = reviewSelections + (
                                song.id to songSelection.copy(
                                    mineFields = if (checked) {
                                        songSelection.mineFields + field.key
                                    } else {
                                        songSelection.mineFields - field.key
                                    },
                                )
                            )
                        },
                    )
                    Text(field.key)
                }
            }
            // A null note appears as an empty field. Clear sets the note back to null, which
            // differs from an empty string typed by the user.
            OutlinedTextField(
                value = songSelection.note.orEmpty(),
                onValueChange = { text ->
                    reviewSelections = reviewSelections + (song.id to songSelection.copy(note = text))
                },
            )
            TextButton(
                onClick = {
                    reviewSelections = reviewSelections + (song.id to songSelection.copy(note = null))
                },
            ) {
                Text("Clear")
            }
        }
        Button(
            onClick = {
                scope.launch {
                    // Only songs the user has changed have entries in reviewSelections. Untouched
                    // songs are absent from the map passed here, not sent as defaults.
                    repository.applyReviews(orderSelection, reviewSelections)
                }
            },
        ) {
            Text("Apply review")
        }

        // The whole preview block, including its Apply button, is drawn only while the repository
        // state holds a preview.
        state.preview?.let { preview ->
            preview.newSongIds.forEach { songId ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // selectedSongIds starts empty, so no new song is chosen until the user ticks
                    // it.
                    Checkbox(
                        checked = songId in selectedSongIds,
                        onCheckedChange = { checked ->
                            selectedSongIds = if (checked) selectedSongIds + songId else selectedSongIds - songId
                        },
                    )
                    Text(songId)
                }
            }
            preview.identityReviews.forEach { review ->
                Row {
                    ReviewMode.entries.forEach { mode ->
                        FilterChip(
                            selected = reviewModes[review.id] == mode,
                            onClick = { reviewModes = reviewModes + (review.id to mode) },
                            label = {
                                Text(if (mode == ReviewMode.MINE) "Link; keep local values" else "Link; use server values")
                            },
                        )
                    }
                }
                OutlinedTextField(
                    value = reviewNotes[review.id].orEmpty(),
                    onValueChange = { reviewNotes = reviewNotes + (review.id to it) },
                )
            }
            Button(
                onClick = {
                    scope.launch {
                        // The preview sent is the one captured when this block was drawn, paired
                        // with the current song choices, modes and notes.
                        repository.applyPreview(preview, selectedSongIds, reviewModes, reviewNotes)
                    }
                },
            ) {
                Text("Apply")
            }
        }

        state.songs.forEach { songState ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(songState.id, modifier = Modifier.weight(1f))
                // The switch has no local state of its own. It shows songState.syncEnabled, so it
                // changes only after the repository publishes updated state.
                Switch(
                    checked = songState.syncEnabled,
                    onCheckedChange = { enabled ->
                        scope.launch { repository.setSyncEnabled(songState, enabled) }
                    },
                )
            }
            // Reset passes the whole song state object to the repository instead of just its id.
            TextButton(
                onClick = {
                    scope.launch { repository.resetSong(songState) }
                },
            ) {
                Text("Reset")
            }
        }
    }
}
