/*
 * Defines the sync screen's fixed button and label contents as top-level composable lambdas, each
 * emitting one hard-coded Text. Because each val is created once, a call site passes the same
 * instance on every recomposition. Most take a RowScope receiver to match button content slots;
 * three take none.
 */
package com.evrario.pitchplay.ui.personalsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val syncBackButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Back")
    }

internal val syncReviewEnrollmentButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Review enrollment")
    }

internal val syncNowButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Sync now")
    }

internal val syncReviewConflictsButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Review conflicts or recovery")
    }

internal val syncCompareSelectedSongsButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Compare selected songs")
    }

/**
 * No receiver here, so it fits slots typed as a plain composable lambda, such as a Material3 text
 * field label, but not a RowScope button slot.
 */
internal val syncHistoricalPlaysLabel: @Composable () -> Unit = @Composable {
        Text(text = "Historical plays before listed events")
    }

internal val syncCombinedLyricsLabel: @Composable () -> Unit = @Composable {
        Text(text = "Combined lyrics")
    }

internal val syncUseSelectedVersionButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Use selected version")
    }

internal val syncApplyReviewedChoicesButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Apply reviewed choices")
    }

internal val syncReviewedHistoricalCountLabel: @Composable () -> Unit = @Composable {
        Text(text = "Reviewed historical count")
    }

internal val syncConfirmMetadataEnrollmentButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Confirm metadata enrollment")
    }

/**
 * The text is literal English rather than a string resource, so changing this label means editing
 * the lambda itself.
 */
internal val syncHistoryAndTextUndoButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "History and text undo")
    }
