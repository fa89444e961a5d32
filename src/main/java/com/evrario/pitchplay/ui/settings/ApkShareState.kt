package com.evrario.pitchplay.ui.settings

import android.content.Intent

/**
 * Sealed, so a when over these four states is exhaustive; only Ready carries an intent.
 */
sealed class ApkShareState {
    /** No operation in progress. */
    object Idle : ApkShareState()

    /** The APK share is being prepared. */
    object Working : ApkShareState()

    /** A share intent is ready to launch. */
    data class Ready(val intent: Intent) : ApkShareState()

    /** Something went wrong. */
    data class Error(val message: String) : ApkShareState()
}
