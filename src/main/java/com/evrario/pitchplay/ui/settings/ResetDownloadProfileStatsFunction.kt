/*
 * Function object that forwards each invocation to the view model's resetDownloadProfileStats.
 */
package com.evrario.pitchplay.ui.settings

internal class ResetDownloadProfileStatsFunction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resetDownloadProfileStats()
    }
}
