/*
 * Turns a share-parts selection into one multi-part share intent for the state's song and emits it
 * through the view model's share events.
 */
package com.evrario.pitchplay.ui.dashboard

import android.app.Application
import com.evrario.pitchplay.data.share.SharePartType
import com.evrario.pitchplay.data.share.SongPackageExporter

suspend fun DashboardViewModel.emitShareParts(
    state: DashboardViewModel.SharePartsState,
    selected: Set<SharePartType>,
) {
    val song = state.song
    // A song with no entry in the tag map is shared with an empty tag list.
    val tagNames = songTagMap.value[song.id].orEmpty().map { it.name }
    val exporter = SongPackageExporter(getApplication<Application>())
    val intent = exporter.buildMultiShareIntent(
        song,
        tagNames,
        selected,
        exporter.displayName(song),
    )
    _shareEvent.emit(intent)
}
