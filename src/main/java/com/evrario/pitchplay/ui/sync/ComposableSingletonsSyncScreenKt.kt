@file:Suppress("unused")

package com.evrario.pitchplay.ui.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These lambdas capture no state, so each val is a single instance reused on every recomposition.
 * The receiver type decides which slot a value fits: RowScope values fit button content,
 * receiver-less values fit title, text or icon slots, and the LazyItemScope value adds one list
 * item with 80dp of empty height. Changing a receiver breaks any use that expects the other shape.
 * Many vals show the same "Cancel" text but are separate members, so editing one label leaves the
 * rest unchanged. The back arrow carries "Back" as its content description so screen readers can
 * announce it. The check-circle icon passes null, so accessibility services skip it as decorative.
 * All labels are literal strings, not string resources, so they render the same text whatever the
 * device locale.
 */
internal object ComposableSingletonsSyncScreenKt {
    /**
     * Lambda 1: "Open Settings" text button label
     */
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Open Settings")
    }

    /**
     * Lambda 2: "Cancel" text button label
     */
    internal val cancelPermissionLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 3: "Permission Required" text
     */
    internal val permissionTitle: @Composable () -> Unit = {
        Text("Permission Required")
    }

    /**
     * Lambda 4: "Continue" text button label
     */
    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    /**
     * Lambda 5: "Sync" text
     */
    internal val syncTitle: @Composable () -> Unit = {
        Text("Sync")
    }

    /**
     * Lambda 6: back arrow icon
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Lambda 7: "Go to library" button label
     */
    internal val goToLibraryLabel: @Composable RowScope.() -> Unit = {
        Text("Go to library")
    }

    /**
     * Lambda 8: "Continue with selected files" button label
     */
    internal val continueWithSelectedLabel: @Composable RowScope.() -> Unit = {
        Text("Continue with selected files")
    }

    /**
     * Lambda 9: "Cancel" text button label
     */
    internal val cancelLinkedMediaLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 10: "Cancel" text button label
     */
    internal val cancelConnectingLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 11: "Cancel" text button label
     */
    internal val cancelComparingLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 12: check circle icon
     */
    internal val checkCircleIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CheckCircle, contentDescription = null)
    }

    /**
     * Lambda 13: "Cancel" text button label
     */
    internal val cancelConflictsLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 14: 80dp spacer list item
     */
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }

    /**
     * Lambda 15: "Deny" outlined button label
     */
    internal val denyLabel: @Composable RowScope.() -> Unit = {
        Text("Deny")
    }

    /**
     * Lambda 16: "Allow Now" button label
     */
    internal val allowNowLabel: @Composable RowScope.() -> Unit = {
        Text("Allow Now")
    }

    /**
     * Lambda 17: "Cancel" text button label
     */
    internal val cancelTransferLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 18: "Cancel" text button label
     */
    internal val cancelResponderLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 19: "Cancel" text button label
     */
    internal val cancelApkLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 20: "Done" outlined button label
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Lambda 21: "Dismiss" outlined button label
     */
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    /**
     * Lambda 22: "Retry" button label
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
