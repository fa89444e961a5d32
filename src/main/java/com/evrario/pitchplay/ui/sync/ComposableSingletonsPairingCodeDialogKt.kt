@file:Suppress("unused")

package com.evrario.pitchplay.ui.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPairingCodeDialogKt {
    /**
     * Lambda 1: "Codes Match — Connect" text button label
     */
    internal val codesMatchLabel: @Composable RowScope.() -> Unit = {
        Text("Codes Match \u2014 Connect")
    }

    /**
     * Lambda 2: "Cancel" text button label
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda 3: "Confirm Pairing" text
     */
    internal val confirmPairingTitle: @Composable () -> Unit = {
        Text("Confirm Pairing")
    }
}
