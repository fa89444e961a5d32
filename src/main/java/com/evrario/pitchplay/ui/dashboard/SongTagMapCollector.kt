/*
 * Groups each batch of song-tag entries into a map from song id to its tags and passes that map
 * downstream.
 */
package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.SongTagEntry
import com.evrario.pitchplay.data.db.Tag
import kotlinx.coroutines.flow.FlowCollector

internal class SongTagMapCollector(
    private val downstream: FlowCollector<Map<String, List<Tag>>>,
) : FlowCollector<List<SongTagEntry>> {
    override suspend fun emit(value: List<SongTagEntry>) {
        // Tags keep their entry order within a song, and songs without entries are absent.
        val grouped = value.groupBy({ it.songId }, { it.tag })
        downstream.emit(grouped)
    }
}
