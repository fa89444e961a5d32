package com.evrario.pitchplay.ui.settings

/**
 * The receiver must be an AppUpdateRepository; any other type makes invoke throw
 * ClassCastException.
 */
internal class SetMeteredFunction(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        ((receiver as com.evrario.pitchplay.data.update.AppUpdateRepository)).setMetered(p1)
    }
}
