/*
 * Builds lazy-list item keys by passing each index and its song from items to key.
 */
package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.Song

internal class PlaylistItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
