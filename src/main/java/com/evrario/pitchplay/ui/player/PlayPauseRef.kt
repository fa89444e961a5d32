/*
 * Calls playPause on the captured PlayerViewModel whenever this function object is invoked.
 */
package com.evrario.pitchplay.ui.player

internal class PlayPauseRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() = receiver.playPause()
}
