/*
 * Passes its Int argument unchanged to setPitchSemitones on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class SetPitchSemitonesRef(private val receiver: PlayerViewModel) : (Int) -> Unit {
    override fun invoke(semitones: Int) = receiver.setPitchSemitones(semitones)
}
