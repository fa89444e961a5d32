/*
 * Renders one song's sync conflict as a card on which the user picks, for each differing group of
 * fields, this device's value, the other device's value, or, for some groups, a merge. The card
 * keeps no state of its own. Each radio click builds a copy of the SyncDecision with one choice
 * changed and hands it to onDecisionChange, so the caller must store it and recompose before the
 * selection moves. A section appears only when its differs flag is set. Most sections share
 * ChoiceRow, while tags get their own radio row and a chip preview of the resulting list.
 */
package com.evrario.pitchplay.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrario.pitchplay.data.sync.SongConflict
import com.evrario.pitchplay.data.sync.SyncChoice
import com.evrario.pitchplay.data.sync.SyncDecision

@Composable
fun ConflictResolutionCard(
    conflict: SongConflict,
    decision: SyncDecision,
    onDecisionChange: (SyncDecision) -> Unit,
    modifier: Modifier = Modifier,
) {
    ElevatedCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(conflict.songTitle, style = MaterialTheme.typography.titleMedium)
            HorizontalDivider()

            if (conflict.fields.metaDiffers) {
                SectionHeader("Title / Artist")
                // A missing artist shows as a dash instead of "null". The callback copies the
                // decision with only metaChoice replaced, so choices already made in other
                // sections carry over.
                ChoiceRow(
                    localLabel = "${conflict.localTitle} · ${conflict.localArtist ?: "—"}",
                    peerLabel = "${conflict.peerTitle} · ${conflict.peerArtist ?: "—"}",
                    choice = decision.metaChoice,
                    onChoice = { onDecisionChange(decision.copy(metaChoice = it)) },
                )
                Spacer(Modifier.height(4.dp))
            }

            if (conflict.fields.pitchDiffers) {
                SectionHeader("Pitch & Speed")
                // For example, pitch 2 and speed 90 give the label "2 st · 90%".
                ChoiceRow(
                    localLabel = "${conflict.localPitch} st · ${conflict.localSpeed}%",
                    peerLabel = "${conflict.peerPitch} st · ${conflict.peerSpeed}%",
                    choice = decision.pitchChoice,
                    onChoice = { onDecisionChange(decision.copy(pitchChoice = it)) },
                )
                Spacer(Modifier.height(4.dp))
            }

            if (conflict.fields.lyricsDiffers) {
                SectionHeader("Lyrics")
                // Blank previews become "(empty)", so the row never reads just "Mine: " with
                // nothing after it.
                val localLyrics = conflict.localLyricsPreview.ifBlank { "(empty)" }
                val peerLyrics = conflict.peerLyricsPreview.ifBlank { "(empty)" }
                // With showMerge false, lyrics offer only Mine or Theirs, while jump points below
                // pass true to add a Merge option.
                ChoiceRow(
                    localLabel = localLyrics,
                    peerLabel = peerLyrics,
                    choice = decision.lyricsChoice,
                    onChoice = { onDecisionChange(decision.copy(lyricsChoice = it)) },
                    showMerge = false,
                )
                Spacer(Modifier.height(4.dp))
            }

            if (conflict.fields.jumpPointsDiffers) {
                SectionHeader("Jump points")
                // The labels here are fixed text rather than the jump points themselves, so the
                // two choices are told apart only by which device they come from.
                ChoiceRow(
                    localLabel = "as on this device",
                    peerLabel = "as on the other device",
                    choice = decision.jumpPointsChoice,
                    onChoice = { onDecisionChange(decision.copy(jumpPointsChoice = it)) },
                    showMerge = true,
                )
                Spacer(Modifier.height(4.dp))
            }

            if (conflict.fields.tagsDiffers) {
                SectionHeader("Tags")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tags skip ChoiceRow because their three options are short labels laid out
                    // side by side, and the actual tag values appear in the chips below instead.
                    listOf(
                        SyncChoice.KEEP_LOCAL to "Mine",
                        SyncChoice.KEEP_PEER to "Theirs",
                        SyncChoice.MERGE_UNION to "Merge",
                    ).forEach { (choice, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = decision.tagsChoice == choice,
                                onClick = { onDecisionChange(decision.copy(tagsChoice = choice)) },
                            )
                            Text(label, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Preview of the tags that the current choice would produce
                val localTags = when (decision.tagsChoice) {
                    SyncChoice.KEEP_LOCAL -> conflict.localTags
                    SyncChoice.KEEP_PEER -> conflict.peerTags
                    // Concatenating and then calling distinct keeps the first occurrence of each
                    // tag, so local order comes first. For example, local [rock, live] and peer
                    // [live, acoustic] give [rock, live, acoustic].
                    SyncChoice.MERGE_UNION -> (conflict.localTags + conflict.peerTags).distinct()
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These chips are display only. Their onClick does nothing, and the list
                    // changes only when tagsChoice changes.
                    localTags.forEach { tag ->
                        SuggestionChip(
                            onClick = {},
                            label = { Text(tag) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Small primary-coloured label placed above each section of the card.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Stacks one radio line per option and selects the entry whose SyncChoice equals choice. Clicking
 * an entry reports that choice through onChoice, but the radio moves only once the caller passes
 * the new choice back. If choice is MERGE_UNION while showMerge is false, no radio is shown as
 * selected.
 */
@Composable
private fun ChoiceRow(
    localLabel: String,
    peerLabel: String,
    choice: SyncChoice,
    onChoice: (SyncChoice) -> Unit,
    showMerge: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Mine and Theirs always appear, with Merge appended only when showMerge is true. For
        // example, a pitch row reads "Mine: 2 st · 90%".
        listOf(
            SyncChoice.KEEP_LOCAL to "Mine: $localLabel",
            SyncChoice.KEEP_PEER to "Theirs: $peerLabel",
        ).plus(
            if (showMerge) listOf(SyncChoice.MERGE_UNION to "Merge") else emptyList()
        ).forEach { (c, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = choice == c, onClick = { onChoice(c) })
                Text(label, modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
