package com.evrario.pitchplay.ui.dashboard

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.FlowCollector

/** Opens a share chooser for each emitted intent that has an action. */
internal class ShareIntentCollector(private val context: Context) : FlowCollector<Intent> {
    override suspend fun emit(intent: Intent) {
        // An intent with a null action is dropped silently instead of opening a chooser.
        if (intent.action != null) {
            context.startActivity(Intent.createChooser(intent, "Share"))
        }
    }
}
