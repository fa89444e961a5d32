package com.evrario.pitchplay.data.share

/** The lyrics block of a song package: `"lyrics": {"text": …}`. */
data class LyricsData(val text: String)
