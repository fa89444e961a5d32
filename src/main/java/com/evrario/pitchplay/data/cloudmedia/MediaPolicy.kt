/*
 * Media sync settings: pause, automatic and metered flags, and string-keyed OfflineMedia selection
 * and retention maps.
 */
package com.evrario.pitchplay.data.cloudmedia

data class MediaPolicy(
    val paused: Boolean = false,
    val automatic: Boolean = true,
    val metered: Boolean = false,
    val selections: Map<String, OfflineMedia> = emptyMap(),
    val retention: Map<String, OfflineMedia> = emptyMap(),
)
