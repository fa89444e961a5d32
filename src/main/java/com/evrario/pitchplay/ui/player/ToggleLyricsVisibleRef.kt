/*
 * Forwards each no-argument invocation to toggleLyricsVisible on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class ToggleLyricsVisibleRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.toggleLyricsVisible()
}
