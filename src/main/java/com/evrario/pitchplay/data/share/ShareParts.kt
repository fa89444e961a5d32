package com.evrario.pitchplay.data.share

/** Warning threshold for audio size in bytes. */
const val AUDIO_WARN_BYTES = 20L * 1024 * 1024   // 20 MB
