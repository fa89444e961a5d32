package com.evrario.pitchplay.data.prefs

/**
 * Light vs dark theme preference.
 */
enum class ThemeMode(val label: String) {
    /**
     * Saved by name; unknown stored names load as System.
     */
    System("System default"),
    Light("Light"),
    Dark("Dark"),
}
