/*
 * Keeps the lyrics screen state in one StateFlow, and each public method replaces it with a
 * modified copy so the UI always reads a single snapshot. Typed text also goes into a second flow,
 * which a coroutine started at construction debounces by 300 ms before searching. Picking a hit
 * starts a fetch, and its result is kept only if that hit is still the selected one. saveLyrics
 * reads whatever edited text is current, so it should run after the fetch or edits it depends on.
 */
package com.evrario.pitchplay.ui.lyrics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.lyrics.GeniusApi
import com.evrario.pitchplay.data.lyrics.GeniusSongHit
import com.evrario.pitchplay.data.repo.SongRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Drives the lyrics lookup: debounced Genius search, hit selection,
 * lyrics fetch, and saving the edited lyrics to the song repository.
 *
 * Search is debounced so each keystroke doesn't hit the network. Selection
 * fetches the lyrics and populates the edit field, which the user can
 * tweak before saving.
 */
class LyricsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws if the application object is not a PitchPlayApp.
     */
    private val repo = (app as PitchPlayApp).songRepository
    private val api = GeniusApi()

    private val _state = MutableStateFlow(LyricsUiState())
    val state: StateFlow<LyricsUiState> = _state.asStateFlow()

    /**
     * Because this is a StateFlow, setting the same text again emits nothing, so an unchanged
     * query is not searched twice.
     */
    private val queryFlow = MutableStateFlow("")

    init {
        viewModelScope.launch {
            queryFlow
                .debounce(300L)
                .collect { q ->
                    if (q.length < 2) {
                        // Queries shorter than two characters, such as "a" or the empty string
                        // that reset sets, clear the results without calling the API.
                        _state.value = _state.value.copy(results = emptyList(), isSearching = false)
                        return@collect
                    }
                    // The old error is cleared when a search starts, so it does not show alongside
                    // the new loading state.
                    _state.value = _state.value.copy(isSearching = true, errorMessage = null)
                    runCatching { api.search(q) }
                        .onSuccess { hits ->
                            _state.value = _state.value.copy(results = hits, isSearching = false)
                        }
                        .onFailure { e ->
                            _state.value = _state.value.copy(
                                results = emptyList(),
                                isSearching = false,
                                errorMessage = e.message
                            )
                        }
                }
        }
    }

    fun onQueryChanged(q: String) {
        // Clearing selectedHit here also makes any lyrics fetch still in flight discard its result
        // when it finishes.
        _state.value = _state.value.copy(query = q, selectedHit = null, editedLyrics = "", errorMessage = null)
        queryFlow.value = q
    }

    fun selectHit(hit: GeniusSongHit) {
        // The old lyrics are blanked first so they never appear under the newly picked hit while
        // it loads.
        _state.value = _state.value.copy(selectedHit = hit, editedLyrics = "", isLoadingLyrics = true, errorMessage = null)
        viewModelScope.launch {
            val result = runCatching { api.fetchLyrics(hit) }
            // A fetch that another pick, a new query or a cleared selection overtook is dropped.
            if (_state.value.selectedHit != hit) return@launch
            // On failure, editedLyrics stays empty and errorMessage takes the exception message,
            // which may be null.
            result
                .onSuccess { lyrics ->
                    _state.value = _state.value.copy(editedLyrics = lyrics, isLoadingLyrics = false)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(isLoadingLyrics = false, errorMessage = e.message)
                }
        }
    }

    fun onLyricsEdited(text: String) {
        _state.value = _state.value.copy(editedLyrics = text)
    }

    fun clearSelection() {
        _state.value = _state.value.copy(selectedHit = null, editedLyrics = "", errorMessage = null)
    }

    /** Saves the trimmed edited lyrics for the song. Returns true on success. */
    suspend fun saveLyrics(songId: String): Boolean {
        // Any exception from the repository becomes false instead of propagating to the caller.
        return runCatching {
            repo.updateLyrics(songId, _state.value.editedLyrics.trim(), source = "genius")
        }.isSuccess
    }

    fun reset() {
        // Setting the query to empty sends it through the debounced collector's short-query branch
        // after 300 ms.
        _state.value = LyricsUiState()
        queryFlow.value = ""
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // The cast throws if the extras carry no Application under this key.
                val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                return LyricsViewModel(app) as T
            }
        }
    }
}
