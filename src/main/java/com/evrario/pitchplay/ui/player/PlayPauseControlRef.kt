/*
 * Forwards each no-argument invocation to playPause on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class PlayPauseControlRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.playPause()
}
