/*
 * Toggles one id in the decline set through Contribution.toggleSelection and the proposal's
 * "changes" object, then prunes the accept set.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.groupcatalog.Contribution

class ToggleDeclineSelection(
    private val proposal: JsonObject,
    private val id: String?,
    private val declineDelegate: MutableState<Set<String>>,
    private val acceptDelegate: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // id!! throws if id is null. For example, if the decline set becomes {a, b} and the accept
        // set was {b, c}, the accept set becomes {c}, because the new decline set is subtracted
        // from it.
        declineDelegate.value = Contribution.toggleSelection(
            proposal.getAsJsonObject("changes"),
            declineDelegate.value,
            id!!
        )
        // An id can't be accepted and declined at the same time.
        acceptDelegate.value = acceptDelegate.value - declineDelegate.value
    }
}
