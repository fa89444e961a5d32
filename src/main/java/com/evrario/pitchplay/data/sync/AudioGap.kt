package com.evrario.pitchplay.data.sync

/** One "audio missing on a side" event for [songId]; [side] tells which side lacks the audio. */
data class AudioGap(
  val songId: String,
  val side: AudioGapSide,
)
