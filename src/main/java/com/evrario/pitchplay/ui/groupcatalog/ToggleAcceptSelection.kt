/*
 * Toggles one id in the accept set through Contribution.toggleSelection and the proposal's
 * "changes" object, then prunes the decline set.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.groupcatalog.Contribution

class ToggleAcceptSelection(
    private val proposal: JsonObject,
    private val id: String?,
    private val acceptDelegate: MutableState<Set<String>>,
    private val declineDelegate: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // id!! throws if id is null. For example, if the accept set becomes {a, b} and the decline
        // set was {b, c}, the decline set becomes {c}, because the new accept set is subtracted
        // from it.
        acceptDelegate.value = Contribution.toggleSelection(
            proposal.getAsJsonObject("changes"),
            acceptDelegate.value,
            id!!
        )
        // An id can't be accepted and declined at the same time.
        declineDelegate.value = declineDelegate.value - acceptDelegate.value
    }
}
