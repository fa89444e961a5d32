package com.evrario.pitchplay.ui.sync

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.evrario.pitchplay.data.sync.SyncSessionState

/**
 * Compose calls this on every pause and when the effect leaves composition.
 */
class SyncPauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val viewModel: SyncViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // A device that is only waiting for requests leaves Available mode: it stops advertising,
        // discovering and accepting until the screen resumes. A session under way goes on.
        if (viewModel.sessionState.value is SyncSessionState.Available) viewModel.onCancel()
    }
}
