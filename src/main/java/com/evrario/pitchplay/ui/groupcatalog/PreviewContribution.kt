/*
 * Turns span text fields into an optional patch and requests a preview for the chosen song.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

private suspend fun previewContribution(
    repository: GroupCatalogRepository,
    spanStart: MutableState<String>,
    spanEnd: MutableState<String>,
    replacement: MutableState<String>,
    song: MutableState<String?>,
    selected: MutableState<Set<String>>,
    selectedMarkers: MutableState<Map<String, Set<String>>>,
) {
    // Null unless both spans parse as Int: "3","7" gives Triple(3, 7, replacement), while "3","x"
    // gives null.
    val patch = spanStart.value.toIntOrNull()
        ?.let { start ->
            spanEnd.value.toIntOrNull()
                ?.let { end ->
                    Triple(start, end, replacement.value)
                }
        }

    // No selected song throws IllegalStateException before the repository is called.
    val songId = checkNotNull(song.value)
    repository.previewContribution(songId, selected.value, patch, selectedMarkers.value)
}
