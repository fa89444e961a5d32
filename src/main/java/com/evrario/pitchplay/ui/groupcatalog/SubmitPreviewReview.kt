/*
 * Sends one preview entry's review: its key, the accept set, the decline set and the reason text,
 * all taken from shared Compose state.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState

import com.google.gson.JsonElement
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SubmitPreviewReview(
    private val scope: CoroutineScope,
    private val repository: GroupCatalogRepository,
    private val entry: Map.Entry<String, JsonElement>,
    private val acceptDelegate: MutableState<Set<String>>,
    private val declineDelegate: MutableState<Set<String>>,
    private val reasonDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the suspend call runs in a coroutine launched in scope, so the
        // three state values are read when that coroutine runs, and it stops if the scope is
        // cancelled.
        scope.launch {
            repository.previewReview(
                entry.key,
                acceptDelegate.value,
                declineDelegate.value,
                reasonDelegate.value
            )
        }
    }
}
