@file:Suppress("unused")

package com.evrario.pitchplay.ui.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value captures no state, so one shared instance can be reused on every recomposition. The
 * RowScope receivers fit button content slots, and the title lambda takes no receiver.
 */
internal object ComposableSingletonsApkUpgradeDialogKt {
    /**
     * Lambda 1: "Sync Anyway" text button label
     */
    internal val syncAnywayLabel: @Composable RowScope.() -> Unit = {
        Text("Sync Anyway")
    }

    /**
     * Lambda 2: "Version Mismatch" text
     */
    internal val versionMismatchTitle: @Composable () -> Unit = {
        Text("Version Mismatch")
    }

    /**
     * Lambda 3: "Cancel" text button label
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
