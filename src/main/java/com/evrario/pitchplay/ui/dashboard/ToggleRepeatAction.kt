package com.evrario.pitchplay.ui.dashboard

/** Toggles repeat on the dashboard view model. */
internal class ToggleRepeatAction(private val viewModel: DashboardViewModel) : () -> Unit {
    /**
     * Each call delegates once to the view model; no state is kept here.
     */
    override fun invoke() {
        viewModel.toggleRepeat()
    }
}
