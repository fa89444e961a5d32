/*
 * Renders one proposal card from a Gson JsonObject: the proposal status, then each entry under
 * "changes" with the state read from "decisions" under the same change id. A curator gets Accept
 * and Decline chips for changes still in the "submitted" state, plus a reason field and a submit
 * button. The owner gets a required reason field while any decision is still "submitted". The
 * accept and decline id sets and the reason text are MutableStates passed in from outside. Every
 * click and edit goes to a small private function that builds a callable object with those states
 * and invokes it at once.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Renders the contents of a single proposal card: its changes with their
 * decision states, the curator's accept/decline controls and the owner's
 * reason input.
 */
@Composable
private fun ProposalCardContent(
    proposal: JsonObject,
    repository: GroupCatalogRepository,
    scope: CoroutineScope,
    entry: Map.Entry<String, JsonElement>,
    accept: MutableState<Set<String>>,
    decline: MutableState<Set<String>>,
    reason: MutableState<String>,
    screenState: State<GroupCatalogRepository.State>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text("Proposal: ${proposal["status"].asString}", style = MaterialTheme.typography.titleMedium)
        // Changes are iterated in the JSON object's key order, and each key serves as the change
        // id for the decision lookup and for the chip selection sets.
        val changes = proposal.getAsJsonObject("changes").entrySet()
        changes.forEach { (changeId, change) ->
            ChangeText(change.asJsonObject)
            // Each change needs a matching decision: change "c1" reads decisions.c1.state. A
            // missing entry yields null here, and the call that follows fails.
            val decisionEntry = proposal.getAsJsonObject("decisions").getAsJsonObject(changeId)
            val decisionState = decisionEntry["state"].asString
            Text(decisionState)
            // Any state other than "submitted" is only shown as text, so a curator cannot pick an
            // already decided change.
            if (repository.isCurator() && decisionState == "submitted") {
                Row {
                    // A chip's selection is derived from whether the set contains the change id,
                    // so it redraws whenever the set state is replaced.
                    FilterChip(
                        selected = accept.value.contains(changeId),
                        onClick = { onAcceptClick(proposal, changeId, accept, decline) },
                        label = { Text("Accept") },
                    )
                    FilterChip(
                        selected = decline.value.contains(changeId),
                        onClick = { onDeclineClick(proposal, changeId, decline, accept) },
                        label = { Text("Decline") },
                    )
                }
            }
        }

        // This field shares the reason state with the owner block below, so someone who is both
        // curator and owner sees the same text in both fields.
        if (repository.isCurator()) {
            OutlinedTextField(
                value = reason.value,
                onValueChange = { onReasonChange(reason, it) },
                label = { Text("Reason (optional)") },
            )
            TextButton(
                onClick = {
                    submitCuratorDecision(scope, repository, entry, accept, decline, reason)
                },
                enabled = !screenState.value.busy && (accept.value + decline.value).isNotEmpty(),
            ) { Text("Submit Decisions") }
        }

        val isOwner = repository.isOwnProposal(proposal)
        // Decisions are scanned independently of the changes loop, so any single "submitted"
        // decision is enough to show the owner's input.
        if (isOwner && proposal.getAsJsonObject("decisions").entrySet().any { it.value.asJsonObject["state"].asString == "submitted" }) {
            OutlinedTextField(
                value = reason.value,
                onValueChange = { onReasonChange(reason, it) },
                label = { Text("Reason") },
            )
            TextButton(
                onClick = {
                    submitOwnerReason(scope, repository, entry, reason)
                },
                enabled = !screenState.value.busy && reason.value.isNotBlank(),
            ) { Text("Submit Reason") }
        }
    }
}

/** A change id picked on a proposal card. */
typealias ProposalAction = String

/** The proposal card as the lazy list item names it: accepted, declined and reason states. */
@Composable
internal fun ProposalCard(
    proposal: JsonObject,
    repository: GroupCatalogRepository,
    scope: CoroutineScope,
    entry: Map.Entry<String, JsonElement>,
    accept: MutableState<Set<ProposalAction>>,
    decline: MutableState<Set<ProposalAction>>,
    reason: MutableState<String>,
    stateDelegate: State<GroupCatalogUiState>,
) = ProposalCardContent(proposal, repository, scope, entry, accept, decline, reason, stateDelegate)

private fun onAcceptClick(proposal: JsonObject, id: String, accept: MutableState<Set<String>>, decline: MutableState<Set<String>>) =
    ToggleAcceptSelection(proposal, id, accept, decline)()

/**
 * The parameter order swaps the two sets compared with onAcceptClick, so the set being toggled
 * always comes first.
 */
private fun onDeclineClick(proposal: JsonObject, id: String, decline: MutableState<Set<String>>, accept: MutableState<Set<String>>) =
    ToggleDeclineSelection(proposal, id, decline, accept)()

private fun onReasonChange(reason: MutableState<String>, value: String) = ReasonSetter(reason)(value)

private fun submitCuratorDecision(
    scope: CoroutineScope,
    repository: GroupCatalogRepository,
    entry: Map.Entry<String, JsonElement>,
    accept: MutableState<Set<String>>,
    decline: MutableState<Set<String>>,
    reason: MutableState<String>,
) = SubmitPreviewReview(scope, repository, entry, accept, decline, reason)()

private fun submitOwnerReason(
    scope: CoroutineScope,
    repository: GroupCatalogRepository,
    entry: Map.Entry<String, JsonElement>,
    reason: MutableState<String>,
) = PreviewWithdrawalAction(scope, repository, entry, reason)()
