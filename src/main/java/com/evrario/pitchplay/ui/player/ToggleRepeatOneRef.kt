/*
 * Forwards each no-argument invocation to toggleRepeatOne on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class ToggleRepeatOneRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() = receiver.toggleRepeatOne()
}
