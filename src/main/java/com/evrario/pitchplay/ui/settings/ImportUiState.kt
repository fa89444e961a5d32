/*
 * Sealed states of an import: idle, working, success or duplicate carrying a title, or an error
 * message.
 */
package com.evrario.pitchplay.ui.settings

sealed class ImportUiState {
    object Idle : ImportUiState()
    object Working : ImportUiState()
    data class Success(val title: String) : ImportUiState()
    data class Duplicate(val title: String) : ImportUiState()
    data class Error(val message: String) : ImportUiState()
}
