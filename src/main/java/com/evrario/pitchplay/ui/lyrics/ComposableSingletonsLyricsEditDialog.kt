package com.evrario.pitchplay.ui.lyrics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton composables extracted from LyricsEditDialog.kt.
 */
@Suppress("ObjectPropertyName", "unused")
object ComposableSingletonsLyricsEditDialog {

    // Lambda 1: Dialog title
    internal val lyricsTitle: @Composable () -> Unit = {
        Text("Lyrics")
    }

    // Lambda 2: Cancel button
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    // Lambda 3: Save button
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}
