package com.evrario.pitchplay.ui.settings

/**
 * The receiver must be a SettingsViewModel; any other type makes invoke throw ClassCastException.
 */
internal class ResetDownloadProfileStatsFunction(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        ((receiver as com.evrario.pitchplay.ui.settings.SettingsViewModel)).resetDownloadProfileStats()
    }
}
