package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.Song

/** Passes the song to the open-detail callback. */
internal class OpenSongDetailAction(
    private val onOpenSongDetail: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    /**
     * The song is fixed at construction, so each row needs its own action.
     */
    override fun invoke() {
        onOpenSongDetail(song)
    }
}
