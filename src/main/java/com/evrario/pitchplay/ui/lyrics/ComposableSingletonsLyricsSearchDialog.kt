package com.evrario.pitchplay.ui.lyrics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton composables extracted from LyricsSearchDialog.kt.
 */
@Suppress("ObjectPropertyName", "unused")
object ComposableSingletonsLyricsSearchDialog {

    // Lambda 1: Back icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to search"
        )
    }

    // Lambda 2: Search field label
    internal val searchFieldLabel: @Composable () -> Unit = {
        Text("Song title or artist")
    }

    // Lambda 3: Editable lyrics label
    internal val editableLyricsLabel: @Composable () -> Unit = {
        Text("Lyrics (editable)")
    }

    // Lambda 4: Cancel button
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    // Lambda 5: Save button
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}
