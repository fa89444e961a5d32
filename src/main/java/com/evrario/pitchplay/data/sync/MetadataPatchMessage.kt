/*
 * Carries one song's metadata under the sync tag "metadata_patch". Artist, lyrics and lastPlayedAt
 * may be null, and callers may omit jumpPoints (defaults empty) and speedPercent (defaults null).
 */
package com.evrario.pitchplay.data.sync

data class MetadataPatchMessage(
    val songId: String,
    val title: String,
    val artist: String?,
    val pitchSemitones: Int,
    val lyrics: String?,
    val lyricsSource: String,
    val tagNames: List<String>,
    val addedAt: Long,
    val durationSec: Int,
    val url: String,
    val playCount: Int,
    val lastPlayedAt: Long?,
    val sortOrder: Long,
    val jumpPoints: List<JumpPointData> = emptyList(),
    val speedPercent: Int? = null
) : SyncMessage("metadata_patch")
