/*
 * Gson parses the JSON of a shared song package into this.
 */
package com.evrario.pitchplay.data.share

data class SongPackageJson(
    val format_version: Int = 1,
    val song: SongData,
    val sources: SourcesData,
    val lyrics: LyricsData? = null,
    val pitchplay_meta: MetaData? = null,
)
