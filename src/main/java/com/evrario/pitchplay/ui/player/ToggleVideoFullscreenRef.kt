/*
 * Forwards each no-argument invocation to toggleVideoFullscreen on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class ToggleVideoFullscreenRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.toggleVideoFullscreen()
}
