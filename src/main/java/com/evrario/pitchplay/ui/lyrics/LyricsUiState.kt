package com.evrario.pitchplay.ui.lyrics

import com.evrario.pitchplay.data.lyrics.GeniusSongHit

/** What the lyrics lookup shows: the query and its Genius hits, the chosen hit and its editable lyrics. */
data class LyricsUiState(
    val query: String = "",
    val results: List<GeniusSongHit> = emptyList(),
    val isSearching: Boolean = false,
    val selectedHit: GeniusSongHit? = null,
    val editedLyrics: String = "",
    val isLoadingLyrics: Boolean = false,
    val errorMessage: String? = null,
)
