/*
 * Gives a flow of total song duration, emitting one sum for each song list the upstream emits,
 * through SongDurationSumCollector.
 */
package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.Song
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SongDurationFlow(
    private val upstream: Flow<List<Song>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SongDurationSumCollector(collector))
    }
}
