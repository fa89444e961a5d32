/*
 * Forwards each no-argument invocation to toggleVideoVisible on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class ToggleVideoVisibleRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() = receiver.toggleVideoVisible()
}
