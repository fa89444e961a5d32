/*
 * Sealed outcomes of an import; Success and Duplicate carry a title, failures carry explanatory
 * text.
 */
package com.evrario.pitchplay.data.share

sealed class ImportResult {
    data class Success(val title: String) : ImportResult()
    data class Duplicate(val title: String) : ImportResult()
    data class InvalidFormat(val reason: String) : ImportResult()
    data class Error(val message: String) : ImportResult()
}
