package com.evrario.pitchplay.data.share

/** A bookmarked timestamp with an optional human-readable label. */
data class JumpPointData(
    val position_ms: Long,
    val label: String = ""
)
