/*
 * Narrows songs first to the device collection, unless all songs are shown, then to songs carrying
 * at least one filter tag, matched by tag name.
 */
package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.Tag
import com.evrario.pitchplay.data.devicecollection.DeviceCollectionRepository

internal fun filterSongs(
        songs: List<Song>,
        songTagMap: Map<String, List<Tag>>,
        filterTags: Set<String>,
        deviceCollectionState: DeviceCollectionRepository.State,
        showAllSongs: Boolean,
): List<Song> {
        val collectionFiltered = if (!showAllSongs) {
                // While the collection state is not ready, this yields an empty list.
                songs.filter { deviceCollectionState.ready && it.id in deviceCollectionState.selected }
        } else songs
        if (filterTags.isEmpty()) return collectionFiltered
        return collectionFiltered.filter { song ->
                val names = songTagMap[song.id]?.map { it.name } ?: emptyList()
                // The match is any-of: a song tagged only "b" passes filter {"a", "b"}.
                filterTags.any { it in names }
        }
}
