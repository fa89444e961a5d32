/*
 * Renders one catalog entry of a lazy list as a full-width card. The list calls it with an index,
 * and it looks up that entry in `items`. It keeps a per-item map of string selections that starts
 * empty again whenever the catalog revision or this entry's adoption value changes. The entry, the
 * selections and the shared state, scope, repository and local songs all go to `CatalogEntryCard`.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.google.gson.JsonElement
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.Map.Entry

/**
 * Lazy list item content that renders one catalog entry with its adoption selections as a card.
 */
class CatalogEntryItemContent(
    private val items: List<Entry<String, JsonElement>>,
    private val stateDelegate: State<GroupCatalogUiState>,
    private val scope: CoroutineScope,
    private val repository: GroupCatalogRepository,
    private val localDelegate: State<List<Song>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must come from this same `items` list, because an index outside it throws.
        val entry = items[index]

        // Selections are reset when the catalog revision or this entry's adoption changes
        val selections = remember(stateDelegate.value.catalog.get("revision"), stateDelegate.value.adoption.get(entry.key)) {
            // A key change replaces the whole state holder, so the card gets a fresh empty map and
            // no earlier choices are carried over.
            mutableStateOf(emptyMap<String, String>())
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // The `State` holders themselves are passed, not their current values.
            CatalogEntryCard(
                entry = entry,
                scope = scope,
                repository = repository,
                selections = selections,
                localModel = localDelegate,
                stateDelegate = stateDelegate,
            )
        }
    }
}
