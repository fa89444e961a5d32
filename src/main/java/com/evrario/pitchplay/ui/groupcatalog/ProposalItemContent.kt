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
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.Map.Entry

/**
 * Lazy list item content that renders one proposal entry as a card.
 */
class ProposalItemContent(
    private val items: List<Entry<String, JsonElement>>,
    private val stateDelegate: State<GroupCatalogUiState>,
    private val repository: GroupCatalogRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Runs once per visible index; list items, state and repository are captured at construction.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Throws IllegalStateException if the entry value is not a JSON object.
        val proposal = entry.value.asJsonObject

        // Selections are reset whenever the proposals revision changes
        val accepted = remember(stateDelegate.value.proposals.get("revision")) { mutableStateOf(emptySet<ProposalAction>()) }
        // Keyed like the selections, so declined ids clear together with them on a new revision.
        val declined = remember(stateDelegate.value.proposals.get("revision")) { mutableStateOf(emptySet<ProposalAction>()) }
        // Unkeyed, so reason text survives a revision change and clears only when this item leaves
        // composition.
        val reason = remember { mutableStateOf("") }

        Card(modifier = Modifier.fillMaxWidth()) {
            ProposalCard(
                proposal = proposal,
                repository = repository,
                scope = scope,
                entry = entry,
                accept = accepted,
                decline = declined,
                reason = reason,
                stateDelegate = stateDelegate,
            )
        }
    }
}
