/*
 * Passes its Int argument unchanged to setSpeed on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class SetSpeedRef(private val receiver: PlayerViewModel) : (Int) -> Unit {
    override fun invoke(speed: Int) = receiver.setSpeed(speed)
}
