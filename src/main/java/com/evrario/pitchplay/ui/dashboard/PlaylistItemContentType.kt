package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.Song

// Every row uses the default (null) content type.
internal class PlaylistItemContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index is still read so that an index outside items fails here too.
        items[index]
        return null
    }
}
