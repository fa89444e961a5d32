/*
 * Forwards each no-argument invocation to skipPrev on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class SkipPrevRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() = receiver.skipPrev()
}
