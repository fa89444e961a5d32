package com.evrario.pitchplay.data.repo

import com.evrario.pitchplay.data.db.JumpPoint

/**
 * Example: "--My__Song!" becomes "my-song"; runs of dashes or underscores collapse to one dash,
 * and the result is capped at 50 characters.
 */
fun normalizeTag(raw: String): String =
    raw.lowercase().replace(Regex("[^a-z0-9_-]+"), "").replace(Regex("[-_]{2,}"), "-").trim('-', '_').take(50)

// Reuses ids of existing markers: exact match first, then same position and label; each existing marker is used once.
fun preserveLocalMarkerIds(existing: List<JumpPoint>, incoming: List<JumpPoint>, songId: String): List<JumpPoint> {
    val unusedExisting = existing.toMutableList(); return incoming.map { marker ->
        val match = unusedExisting.firstOrNull { it.id == marker.id && it.positionMs == marker.positionMs && it.label == marker.label }
            ?: unusedExisting.firstOrNull { it.positionMs == marker.positionMs && it.label == marker.label }
        // Unmatched incoming markers get id 0L.
        val id = if (match != null) { unusedExisting.remove(match); match.id } else 0L
        marker.copy(id = id, songId = songId)
    }
}
