/*
 * Wraps one catalog entry as a no-argument callback that starts a withdrawal preview in the
 * repository, using the entry's key and the current reason text.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PreviewWithdrawalAction(
    private val scope: CoroutineScope,
    private val repository: GroupCatalogRepository,
    private val entry: Map.Entry<String, JsonElement>,
    private val reasonState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The reason is read inside the coroutine, so it reflects the state when the coroutine
            // runs, not when this action was created.
            repository.previewWithdrawal(entry.key, reasonState.value)
        }
    }
}
