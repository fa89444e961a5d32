package com.evrario.pitchplay.ui.layout

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable content that draws the settings icon.
object ComposableSingletonsAdaptiveLayoutKt {
    /**
     * Held in a val so callers reuse one lambda instance; contentDescription is the label screen
     * readers announce for the icon.
     */
    internal val `lambda-1269693770`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
        )
    }

    internal val `lambda_-1755060602`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
        )
    }
}
