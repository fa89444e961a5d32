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
internal object `ComposableSingletons$SyncScreenKt` {
    /**
     * Lambda 1: "Open Settings" text button label
     */
    internal val `lambda$_1760969845`: @Composable RowScope.() -> Unit = {
        Text("Open Settings")
    }

    /**
     * Lambda 2: "Cancel" text button label
     */
    internal val `lambda$_1916950387`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 3: "Permission Required" text
     */
    internal val `lambda$173024658`: @Composable () -> Unit = {
        Text("Permission Required")
    }

    /**
     * Lambda 4: "Continue" text button label
     */
    internal val `lambda$_782398842`: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    /**
     * Lambda 5: "Sync" text
     */
    internal val `lambda$_1565423033`: @Composable () -> Unit = {
        Text("Sync")
    }

    /**
     * Lambda 6: back arrow icon
     */
    internal val `lambda$1023353575`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Lambda 7: "Go to library" button label
     */
    internal val `lambda$_2095295309`: @Composable RowScope.() -> Unit = {
        Text("Go to library")
    }

    /**
     * Lambda 8: "Continue with selected files" button label
     */
    internal val `lambda$_1253824773`: @Composable RowScope.() -> Unit = {
        Text("Continue with selected files")
    }

    /**
     * Lambda 9: "Cancel" text button label
     */
    internal val `lambda$1223525326`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 10: "Cancel" text button label
     */
    internal val `lambda$_1678880883`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 11: "Cancel" text button label
     */
    internal val `lambda$1569566778`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 12: check circle icon
     */
    internal val `lambda$_693447282`: @Composable () -> Unit = {
        Icon(Icons.Default.CheckCircle, contentDescription = null)
    }

    /**
     * Lambda 13: "Cancel" text button label
     */
    internal val `lambda$623957963`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 14: 80dp spacer list item
     */
    internal val `lambda$428850165`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }

    /**
     * Lambda 15: "Deny" outlined button label
     */
    internal val `lambda$_1699154219`: @Composable RowScope.() -> Unit = {
        Text("Deny")
    }

    /**
     * Lambda 16: "Allow Now" button label
     */
    internal val `lambda$632967891`: @Composable RowScope.() -> Unit = {
        Text("Allow Now")
    }

    /**
     * Lambda 17: "Cancel" text button label
     */
    internal val `lambda$_859439431`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 18: "Cancel" text button label
     */
    internal val `lambda$_2084156071`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 19: "Cancel" text button label
     */
    internal val `lambda$2136199134`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 20: "Done" outlined button label
     */
    internal val `lambda$1187519994`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Lambda 21: "Dismiss" outlined button label
     */
    internal val `lambda$_1810279593`: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    /**
     * Lambda 22: "Retry" button label
     */
    internal val `lambda$_1238032427`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
