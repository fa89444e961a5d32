/*
 * Forwards each no-argument invocation to skipNext on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class SkipNextRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() = receiver.skipNext()
}
