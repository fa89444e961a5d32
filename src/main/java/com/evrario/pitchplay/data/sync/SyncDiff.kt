/*
 * Groups song fingerprints into lists by how the local and peer sides compare.
 */
package com.evrario.pitchplay.data.sync

/**
 * Each conflict pairs two fingerprints, while identical entries are kept only as strings.
 */
data class SyncDiff(
    val newOnLocal: List<SongFingerprint>,
    val newOnPeer: List<SongFingerprint>,
    val audioGaps: List<AudioGap>,
    val conflicts: List<Pair<SongFingerprint, SongFingerprint>>,
    val identical: List<String>,
)
