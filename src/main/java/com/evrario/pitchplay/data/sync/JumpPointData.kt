package com.evrario.pitchplay.data.sync

/**
 * A single jump point: its position and label.
 */
data class JumpPointData(
    val positionMs: Long,
    val label: String = "",
)
