package com.evrario.pitchplay.data.sync

/** Which side of a connection is missing the audio for [AudioGap.songId]. */
enum class AudioGapSide {
  /** This device lacks the audio. */
  LOCAL_MISSING,

  /** The peer lacks the audio. */
  PEER_MISSING,
}
