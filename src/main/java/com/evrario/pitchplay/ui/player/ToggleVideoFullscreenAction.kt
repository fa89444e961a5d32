/*
 * Exposes the view model's fullscreen toggle as a () -> Unit callback object.
 */
package com.evrario.pitchplay.ui.player

/** Toggles fullscreen video through [PlayerViewModel.toggleVideoFullscreen]. */
internal class ToggleVideoFullscreenAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleVideoFullscreen()
    }
}
