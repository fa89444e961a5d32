/*
 * Holds two stored composable lambdas, and each draws the default Settings icon with a "Settings"
 * content description.
 */
package com.evrario.pitchplay.ui.layout

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable content that draws the settings icon.
object ComposableSingletonsAdaptiveLayoutKt {
    /**
     * Kept as a val, so every reader gets the same lambda instance rather than a new one.
     */
    internal val expandedSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
        )
    }

    /**
     * Same content as expandedSettingsIcon but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val mediumSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
        )
    }
}
