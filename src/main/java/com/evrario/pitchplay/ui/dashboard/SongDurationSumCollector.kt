/*
 * Sums durationSec over each incoming song list and forwards the total downstream.
 */
package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.Song
import kotlinx.coroutines.flow.FlowCollector

internal class SongDurationSumCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        // An empty list emits 0; for example, durations 180 and 240 emit 420.
        val total = value.fold(0) { acc, song -> acc + song.durationSec }
        downstream.emit(total)
    }
}
