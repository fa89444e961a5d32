/*
 * Exposes the view model call as a () -> Unit callback object.
 */
package com.evrario.pitchplay.ui.player

/** Enters performance mode through [PlayerViewModel.enterPerformanceMode]. */
internal class EnterPerformanceModeAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.enterPerformanceMode()
    }
}
