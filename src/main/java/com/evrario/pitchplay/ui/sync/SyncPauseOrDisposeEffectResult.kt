package com.evrario.pitchplay.ui.sync

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Compose calls this on every pause and when the effect leaves composition.
 */
class SyncPauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
        (scope as? LifecycleOwner)
    }
}
