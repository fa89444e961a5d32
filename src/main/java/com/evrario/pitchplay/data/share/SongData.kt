/*
 * Describes one song inside a shared package. The snake_case property names become the JSON keys
 * when Gson serializes it, and any field left null is still written as an explicit null key.
 */
package com.evrario.pitchplay.data.share

data class SongData(
    val id: String,
    val title: String,
    val artist: String?,
    val duration_sec: Int,
    val pitch_semitones: Int,
    val added_at: String? = null,
    val tags: List<String>? = null,
    val speed_percent: Int? = null,
    val metronome_bpm: Int? = null,
    val metronome_time_sig: String? = null,
    val sort_order: Long? = null,
    val last_played_at: Long? = null,
    val play_count: Int? = null,
    val last_modified_at: Long? = null,
    val jump_points: List<JumpPointData>? = null,
)
