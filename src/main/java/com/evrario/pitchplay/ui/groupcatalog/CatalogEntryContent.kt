/*
 * Draws one group-catalog song as a card. The card shows the song's title and how it relates to
 * the local library and to past adoptions. It lists each catalog change aimed at that song, with a
 * status line and Use, Ignore and Later chips, and ends with a button that previews adoption. The
 * per-change decisions live in one shared MutableState map keyed by change id: ChangeChoiceAction
 * writes it and ApplyAction reads it when it runs. CatalogEntryCard remembers a
 * CatalogEntryContent for its inputs and invokes it inside the card's ColumnScope, and every State
 * is read during composition so that a change to it recomposes the card.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.groupcatalog.CatalogIndicators
import com.evrario.pitchplay.data.groupcatalog.Contribution
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the card's inputs as State holders rather than plain values, so reading them in invoke
 * picks up the latest values on each recomposition.
 */
class CatalogEntryContent(
    private val entry: Map.Entry<String, JsonElement>,
    private val scope: CoroutineScope,
    private val repository: GroupCatalogRepository,
    private val decisionsState: MutableState<Map<String, String>>,
    private val localState: State<List<Song>>,
    private val catalogState: State<GroupCatalogRepository.State>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The entry value must be a JSON object; without a title field, the catalog key is
            // shown instead.
            val title = entry.value.asJsonObject.get("title")?.asString ?: entry.key
            Text(title, style = MaterialTheme.typography.titleMedium)
            val localSongs = localState.value
            // A catalog key counts as local when some local song has that same id.
            val alreadyExists = localSongs.any { it.id == entry.key }
            val adopted = catalogState.value.ancestry.containsKey(entry.key)
            // Order matters: a local song not in ancestry reads as a new source, a local song in
            // ancestry reads as previously adopted, and anything not local reads as new even if
            // ancestry holds it.
            Text(when {
                alreadyExists && !adopted -> "New catalog source for your existing song"
                alreadyExists -> "Previously adopted from this group"
                else -> "New song"
            })
            if (catalogState.value.ancestry.containsKey(entry.key)) {
                val group = catalogState.value.groups.firstOrNull { it.id == catalogState.value.active }
                Text("Source: ${group?.name}. Individual decisions below follow this source across your devices.")
            }
            // Only changes whose songId equals this entry's key are listed, and a catalog with no
            // changes object gives an empty list.
            val changes = catalogState.value.catalog.getAsJsonObject("changes")?.entrySet()?.filter {
                it.value.asJsonObject.get("songId").asString == entry.key
            } ?: emptyList()
            changes.forEach { (changeId, change) ->
                ChangeText(change.asJsonObject)
                val adoption = catalogState.value.adoption[entry.key] ?: emptyMap()
                val applied = catalogState.value.appliedChanges[entry.key] ?: emptySet()
                // Any indicator string other than the four handled ones is shown as a new catalog
                // change.
                Text(when (CatalogIndicators.change(changeId, catalogState.value.catalog.getAsJsonObject("changes"), adoption, applied)) {
                    "Edited" -> "Edited since an earlier change you used"
                    "Later" -> "Saved for later"
                    "Used" -> "Previously used"
                    "Ignored" -> "Ignored — you can revisit this choice"
                    else -> "New catalog change"
                })
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    listOf("used" to "Use", "ignored" to "Ignore", "later" to "Later").forEach { (state, label) ->
                        val onChoice = remember(state, catalogState, entry, decisionsState, changeId) {
                            ChangeChoiceAction(state, changeId, catalogState, entry, decisionsState)
                        }
                        // A chip is selected when the stored decision for this change equals that
                        // chip's state string.
                        FilterChip(decisionsState.value[changeId] == state, onChoice, label = { Text(label) })
                    }
                }
            }
            val onApply = remember(scope, repository, entry, decisionsState) {
                ApplyAction(scope, repository, entry, decisionsState)
            }
            // The button is enabled only while the repository is not busy and at least one
            // decision is recorded.
            TextButton(onApply, enabled = !catalogState.value.busy && decisionsState.value.isNotEmpty(), content = previewAdoptionButtonLabel)
        }
    }
}

/** The repository state as the lazy list items name it. */
typealias GroupCatalogUiState = GroupCatalogRepository.State

/** One catalog entry card as the lazy list item names it. */
@Composable
internal fun ColumnScope.CatalogEntryCard(
    entry: Map.Entry<String, JsonElement>,
    scope: CoroutineScope,
    repository: GroupCatalogRepository,
    selections: MutableState<Map<String, String>>,
    localModel: State<List<Song>>,
    stateDelegate: State<GroupCatalogUiState>,
) {
    // Reuses the same content object until any of the six inputs changes.
    val content = remember(entry, scope, repository, selections, localModel, stateDelegate) {
        CatalogEntryContent(entry, scope, repository, selections, localModel, stateDelegate)
    }
    content(this)
}

/** Records one decision; using a change also uses the changes it depends on. */
private class ChangeChoiceAction(
    private val state: String,
    private val changeId: String,
    private val catalogState: State<GroupCatalogRepository.State>,
    private val entry: Map.Entry<String, JsonElement>,
    private val decisionsState: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        // Gathers this song's changes into one JsonObject keyed by change id, the shape
        // requiredSelection takes.
        val changes = catalogState.value.catalog.getAsJsonObject("changes")
            .entrySet().filter { it.value.asJsonObject["songId"].asString == entry.key }
            .fold(JsonObject()) { all, (id, change) -> all.apply { add(id, change) } }
        val ids = if (state == "used") Contribution.requiredSelection(changes, setOf(changeId)) else setOf(changeId)
        // Merging overwrites earlier decisions for the same ids: starting from {a: ignored}, if
        // requiredSelection returns {a, b} for a Use on b, the map becomes {a: used, b: used}.
        decisionsState.value = decisionsState.value + ids.associateWith { state }
    }
}

private class ApplyAction(
    private val scope: CoroutineScope,
    private val repository: GroupCatalogRepository,
    private val entry: Map.Entry<String, JsonElement>,
    private val decisionsState: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        // The decisions map is read inside the coroutine rather than when the action was built, so
        // choices made after composition are included.
        scope.launch { repository.previewAdoption(entry.key, decisionsState.value) }
    }
}
