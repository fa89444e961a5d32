/*
 * Flags which field groups differ between two sides; jumpPointsDiffers defaults to false.
 */
package com.evrario.pitchplay.data.sync

data class ConflictFields(
    val metaDiffers: Boolean,
    val pitchDiffers: Boolean,
    val lyricsDiffers: Boolean,
    val tagsDiffers: Boolean,
    val jumpPointsDiffers: Boolean = false,
)
