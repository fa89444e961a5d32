package com.evrario.pitchplay.data.share

/**
 * A single part that can be included when sharing.
 * [sizeLabel] is the displayed size text (e.g. "2.3 MB").
 * [sizeWarning] is an optional warning text for the part's size.
 */
data class SharePart(
    val type: SharePartType,
    val label: String,
    val sizeLabel: String,
    val sizeWarning: String? = null,
    val isAvailable: Boolean
)
