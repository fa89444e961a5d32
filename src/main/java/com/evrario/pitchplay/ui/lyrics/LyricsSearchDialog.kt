/*
 * Drives a two-step Genius lookup from LyricsViewModel state. While no hit is selected, it shows
 * the query field, a spinner during a search and a list of results that can be tapped. Once a hit
 * is chosen, it shows a spinner while the lyrics load, then an editable field with the fetched
 * text; the back button in the title clears the selection and returns to the list. Save hands the
 * trimmed edited text to onSaved. Every way of closing runs vm.reset() before onDismiss.
 */
package com.evrario.pitchplay.ui.lyrics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.lyrics.GeniusSongHit

/**
 * Finds lyrics on Genius: search, pick a hit, edit the fetched text, save. [onSaved] gets the
 * edited text, which the caller saves.
 */
@Composable
fun LyricsSearchDialog(
    song: Song,
    onSaved: (String) -> Unit,
    onDismiss: () -> Unit,
    vm: LyricsViewModel = viewModel(factory = LyricsViewModel.Factory),
) {
    // Each new state emitted by the view model recomposes the dialog, so every branch below reads
    // the latest snapshot.
    val state by vm.state.collectAsState()
    // Starts with the song's own title and artist as the query.
    LaunchedEffect(song.id) { vm.onQueryChanged(listOfNotNull(song.title, song.artist).joinToString(" ")) }
    // The view model outlives the dialog because viewModel() scopes it to the owner. Without this
    // reset, the next opening would show the old query, hit and edits.
    val close = { vm.reset(); onDismiss() }
    AlertDialog(
        onDismissRequest = close,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only on the lyrics step, where clearSelection returns to
                // the search step.
                if (state.selectedHit != null) IconButton(onClick = vm::clearSelection, content = ComposableSingletonsLyricsSearchDialog.backIcon)
                Text(state.selectedHit?.title ?: "Find lyrics")
            }
        },
        text = {
            Column {
                // There are three cases: no hit shows the search step; a hit that is still loading
                // shows only a spinner; a loaded hit shows the editor.
                if (state.selectedHit == null) {
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = vm::onQueryChanged,
                        label = ComposableSingletonsLyricsSearchDialog.searchFieldLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The spinner sits above the list rather than replacing it, so earlier results
                    // stay visible while a new search runs.
                    if (state.isSearching) CircularProgressIndicator(Modifier.padding(8.dp))
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // A tap calls selectHit, and the dialog switches to the lyrics step once
                        // the view model updates selectedHit.
                        items(state.results) { hit: GeniusSongHit ->
                            Column(Modifier.fillMaxWidth().clickable { vm.selectHit(hit) }.padding(vertical = 6.dp)) {
                                Text(hit.title)
                                Text(hit.artist, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                } else if (state.isLoadingLyrics) {
                    CircularProgressIndicator(Modifier.padding(8.dp))
                } else {
                    OutlinedTextField(
                        value = state.editedLyrics,
                        onValueChange = vm::onLyricsEdited,
                        label = ComposableSingletonsLyricsSearchDialog.editableLyricsLabel,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 400.dp),
                    )
                }
                // The error line sits below whichever step is showing, so search and load failures
                // appear in the same place.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSaved(state.editedLyrics.trim()); close() },
                enabled = state.selectedHit != null && !state.isLoadingLyrics && state.editedLyrics.isNotBlank(),
                content = ComposableSingletonsLyricsSearchDialog.saveButtonText,
            )
        },
        dismissButton = { TextButton(onClick = close, content = ComposableSingletonsLyricsSearchDialog.cancelButtonText) },
    )
}
