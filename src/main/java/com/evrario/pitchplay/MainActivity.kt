/*
 * Sets up the activity's Compose content: the saved theme mode is collected as state and resolved
 * to dark or light, and the navigation graph is drawn inside a Material theme and surface.
 */
package com.evrario.pitchplay

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.prefs.ThemeMode
import com.evrario.pitchplay.ui.nav.AppNav

/** Hosts the whole Compose UI; the theme follows [AppPreferences.themeMode]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens pad themselves for the system bars.
        enableEdgeToEdge()
        setContent {
            // collectAsState recomposes this block whenever the preference changes, so a new theme
            // choice applies without restarting the activity.
            val themeMode by AppPreferences.themeMode.collectAsState()
            val dark = when (themeMode) {
                // System follows the device's dark-mode setting and switches with it.
                ThemeMode.System -> isSystemInDarkTheme()
                ThemeMode.Light -> false
                ThemeMode.Dark -> true
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                Surface { AppNav() }
            }
        }
    }
}
