/*
 * Shows a dialog for choosing which songs are included, narrowed by tag. It snapshots the song
 * list, the owner and the initial selection when first composed, then edits a map from song id to
 * checked flag held in a MutableState shared with songRow. Bulk buttons and row toggles merge
 * entries into that map, so songs hidden by the tag filter keep their flags. Save sends the whole
 * map with the owner captured at open, and is disabled with a notice once the owner parameter no
 * longer matches it.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.Tag

@Composable
fun DeviceCollectionDialog(
    songs: List<Song>,
    tags: Map<String, List<Tag>>,
    selected: Set<String>,
    owner: String?,
    onSave: (Map<String, Boolean>, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without keys, so later changes to songs are ignored while the dialog stays
    // composed; rows and the saved map cover only the songs present at open.
    val baseSongs = remember { songs.toList() }
    // Owner captured when the dialog opened; saving is disabled once it differs.
    val baseOwner = remember { owner }
    val checked = remember {
        // Every base song gets an entry, true only when its id is in selected; ids in selected
        // with no matching song get no entry and so never reach onSave.
        mutableStateOf(baseSongs.associate { it.id to (it.id in selected) })
    }
    var tagFilter by remember { mutableStateOf<String?>(null) }
    // Not remembered: chip names are rebuilt on every composition from the current tags,
    // deduplicated and sorted, even though the song list is frozen.
    val tagNames = tags.values.flatten().map { it.name }.distinct().sorted()
    // With a filter set, a song shows only if one of its tags has exactly that name; a song with
    // no tags entry is hidden, e.g. filter "Live" with tags [Studio] hides it.
    val visible = baseSongs.filter { song ->
        tagFilter == null || (tags[song.id].orEmpty().any { it.name == tagFilter })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = owner == baseOwner,
                onClick = { onSave(checked.value, baseOwner) },
            ) {
                saveLabel()
            }
        },
        dismissButton = {
            TextButton(onDismiss) {
                cancelLabel()
            }
        },
        title = { dialogTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Choose which songs appear in On this device. Downloads are chosen " +
                        "separately. Removing a selection keeps its files.")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = tagFilter == null,
                        onClick = { tagFilter = null },
                        label = { allTagsLabel() },
                    )
                    tagNames.forEach { name ->
                        FilterChip(
                            selected = tagFilter == name,
                            onClick = { tagFilter = name },
                            label = { Text(name) },
                        )
                    }
                }
                Row {
                    TextButton({
                        // Map plus map overwrites only the visible ids; e.g. {a=false, b=true}
                        // with only a visible becomes {a=true, b=true}.
                        checked.value = checked.value +
                                visible.associate { it.id to true }
                    }) { selectAllLabel() }
                    TextButton({
                        checked.value = checked.value +
                                visible.associate { it.id to false }
                    }) { clearLabel() }
                }
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Keys by song id so each row keeps its identity when the filter reorders or
                    // shrinks the list.
                    items(visible.size, key = { visible[it].id }) { index ->
                        songRow(visible, checked, index)
                    }
                }
                // Shown under the same condition that disables Save.
                if (owner != baseOwner) {
                    Text("Account changed. Close and reopen this selection.")
                }
            }
        },
    )
}

@Composable
private fun saveLabel() = Text("Save")

@Composable
private fun cancelLabel() = Text("Cancel")

@Composable
private fun dialogTitle() = Text("On this device")

@Composable
private fun allTagsLabel() = Text("All")

@Composable
private fun selectAllLabel() = Text("Select all")

@Composable
private fun clearLabel() = Text("Clear")

/** A checkbox row for the song at [index]; the whole row toggles its entry in [checked]. */
@Composable
private fun songRow(visible: List<Song>, checked: MutableState<Map<String, Boolean>>, index: Int) {
    val song = visible[index]
    // A song id missing from the map counts as unchecked.
    val on = checked.value[song.id] == true
    Row(
        modifier = Modifier.fillMaxWidth().clickable { checked.value = checked.value + (song.id to !on) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox writes the state it reports rather than flipping on.
        Checkbox(checked = on, onCheckedChange = { checked.value = checked.value + (song.id to it) })
        Column {
            Text(song.title)
            song.artist?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
