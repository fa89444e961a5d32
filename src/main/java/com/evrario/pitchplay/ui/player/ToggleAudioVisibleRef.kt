/*
 * Forwards each no-argument invocation to toggleAudioVisible on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class ToggleAudioVisibleRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() = receiver.toggleAudioVisible()
}
