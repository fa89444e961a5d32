/*
 * Adapts a flow of entry lists into a flow of song-id-to-tags maps: collecting it collects
 * upstream through SongTagMapCollector, giving one map per list.
 */
package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.SongTagEntry
import com.evrario.pitchplay.data.db.Tag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SongTagMapFlow(
    private val upstream: Flow<List<SongTagEntry>>,
) : Flow<Map<String, List<Tag>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<Tag>>>) {
        upstream.collect(SongTagMapCollector(collector))
    }
}
