/*
 * Holds fixed button labels as top-level composable lambdas, each emitting a single Text. A
 * top-level val is initialized once, so every caller gets the same lambda instance on every
 * recomposition instead of a new one.
 */
package com.evrario.pitchplay.ui.personalsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this value be passed directly as a Material3 Button content slot.
 */
internal val historyCloseButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Close")
    }

internal val historyOlderVersionsButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Older versions")
    }

internal val historyBackToVersionsButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Back to versions")
    }

internal val historyPreviewTextUndoButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Preview text undo")
    }

internal val historyConfirmTextUndoButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Confirm text undo")
    }

internal val historySyncQueuedChangesButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Sync queued changes")
    }
