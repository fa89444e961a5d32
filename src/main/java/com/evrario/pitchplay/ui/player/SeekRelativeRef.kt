/*
 * Passes its Long argument unchanged to seekRelative on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class SeekRelativeRef(private val receiver: PlayerViewModel) : (Long) -> Unit {
    override fun invoke(millis: Long): Unit = receiver.seekRelative(millis)
}
