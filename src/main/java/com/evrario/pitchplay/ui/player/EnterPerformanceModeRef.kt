/*
 * Forwards each no-argument invocation to enterPerformanceMode on the held PlayerViewModel.
 */
package com.evrario.pitchplay.ui.player

internal class EnterPerformanceModeRef(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.enterPerformanceMode()
}
