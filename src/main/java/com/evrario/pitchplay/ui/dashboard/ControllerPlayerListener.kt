/*
 * Copies player callbacks into the view model's playing, current song and repeat state holders, so
 * they follow the player.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

internal class ControllerPlayerListener(
        private val vm: DashboardViewModel
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        vm._isPlaying.value = isPlaying
    }
    override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
        // A null item sets the current song id to null.
        vm._currentSongId.value = item?.mediaId
    }
    override fun onRepeatModeChanged(repeatMode: Int) {
        // Only REPEAT_MODE_ALL counts as true; any other repeat mode reads as false.
        vm._repeatAll.value = repeatMode == Player.REPEAT_MODE_ALL
    }
}
