package com.evrario.pitchplay.ui.settings

/**
 * The receiver must be an AppUpdateRepository; any other type makes invoke throw
 * ClassCastException.
 */
internal class CheckNowFunction(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        ((receiver as com.evrario.pitchplay.data.update.AppUpdateRepository)).checkNow()
    }
}
