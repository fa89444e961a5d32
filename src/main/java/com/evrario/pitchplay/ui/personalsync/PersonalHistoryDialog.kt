/*
 * Shows a dialog where the user browses a song's private revision history and restores chosen
 * fields from an older revision by creating a new revision. With no detail loaded it lists
 * revisions and offers paging. Once a detail is present it shows field checkboxes, media status,
 * an undo preview and the confirm and sync actions. Every action goes through the repository, and
 * suspending calls run in the composable's coroutine scope, so the flow is inspect, select fields,
 * review, then confirm. The caller supplies history, busy and message, so the dialog redraws from
 * whatever the repository publishes next.
 */
package com.evrario.pitchplay.ui.personalsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

import kotlinx.coroutines.launch

@Composable
fun PersonalHistoryDialog(
    repository: PersonalSyncRepository,
    history: PersonalSyncRepository.History,
    busy: Boolean,
    message: String,
) {
    val scope = rememberCoroutineScope()
    val detail = history.detail
    // The selection is keyed on the detail object, so it resets to empty whenever a different
    // revision detail arrives. It survives recompositions that keep the same detail.
    val selected = remember(detail) { mutableStateOf(emptySet<String>()) }
    // Dismissal is ignored while busy, matching the disabled Done button, so the dialog cannot
    // close during a repository operation.
    Dialog(onDismissRequest = { if (!busy) repository.closeHistory() }) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.92f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Private song history", style = MaterialTheme.typography.titleLarge)
                Text(message)
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                TextButton(
                    onClick = { repository.closeHistory() },
                    enabled = !busy,
                ) { Text("Done") }
                // A null detail means list mode: one button per revision plus optional paging.
                if (detail == null) {
                    history.entries.forEach { entry ->
                        OutlinedButton(
                            onClick = { scope.launch { repository.inspectHistory(entry.revision) } },
                            enabled = !busy && entry.reviewable,
                        ) {
                            // The label joins the commit time and the first 8 characters of the
                            // revision. Non-reviewable entries get " (legacy)" and a disabled
                            // button.
                            Text(
                                "${entry.committedAt} · ${entry.revision.take(8)}" +
                                    if (entry.reviewable) "" else " (legacy)",
                            )
                        }
                    }
                    // The button appears only while history.next is non-null. The value itself is
                    // not read here, and the repository is asked again for the same song with true
                    // as the second argument.
                    history.next?.let {
                        TextButton(
                            onClick = { scope.launch { repository.loadHistory(history.songId, true) } },
                            enabled = !busy,
                        ) { Text("Load more history") }
                    }
                } else {
                    TextButton(
                        onClick = { repository.showHistoryVersions() },
                        enabled = !busy,
                    ) { Text("Versions") }
                    // A missing tagLabels object becomes an empty one, so every tag id then
                    // renders as "Unavailable tag".
                    val labels = detail.getAsJsonObject("tagLabels") ?: JsonObject()
                    Text("Select the fields to restore from this version. New local work must sync first.")
                    // A field is selectable when its historical value is non-null. For artist,
                    // lyrics, markers and tagIds it is also selectable when null. For example, a
                    // null lyrics can be chosen, but a null speedPercent stays disabled.
                    detail.getAsJsonObject("fields").entrySet().forEach { (field, value) ->
                        val restorable = !value.isJsonNull || field in setOf(
                            "artist", "lyrics", "markers", "tagIds",
                        )
                        Row {
                            Checkbox(
                                checked = field in selected.value,
                                enabled = !busy && restorable,
                                onCheckedChange = { checked ->
                                    selected.value = if (checked) {
                                        // Any change to the selection invalidates the preview, so
                                        // a preview built for an earlier set of fields is not left
                                        // on screen to confirm.
                                        selected.value + field
                                    } else selected.value - field
                                    repository.invalidateHistoryPreview()
                                },
                            )
                            Column {
                                Text(
                                    historyLabel(field),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Text(historyValue(field, value, labels))
                            }
                        }
                    }
                    // Each media slot reports one of two messages: status "available" keeps the
                    // current bytes, and any other status says the file must be fetched
                    // separately.
                    val media = detail.getAsJsonObject("media") ?: JsonObject()
                    media.entrySet().forEach { (slot, value) ->
                        Text(
                            "${historyLabel(slot)}: ${
                                if (value.asJsonObject.get("status").asString == "available") {
                                    "current bytes remain available; text undo keeps media unchanged."
                                } else {
                                    "must be downloaded or reacquired separately; identical historical bytes are not guaranteed."
                                }
                            }",
                        )
                    }
                    // Review is enabled only when at least one field is selected.
                    Button(
                        onClick = {
                            scope.launch { repository.previewHistoryUndo(selected.value) }
                        },
                        enabled = !busy && selected.value.isNotEmpty(),
                    ) { Text("Review undo") }
                    history.preview?.let { preview ->
                        HorizontalDivider()
                        Text("Review the new revision", style = MaterialTheme.typography.titleMedium)
                        preview.getAsJsonObject("changes").entrySet().forEach { (field, value) ->
                            Text(historyLabel(field), style = MaterialTheme.typography.titleSmall)
                            // If currentLocal is absent, current is null and each current value
                            // shows as "None / unavailable".
                            val current = preview.getAsJsonObject("currentLocal")
                            Text(
                                "Current local: " +
                                    historyValue(field, current?.get(field), labels),
                            )
                            Text("Restore: " + historyValue(field, value, labels))
                        }
                        Text(
                            "This adds a new revision. Existing history and media files remain intact.",
                        )
                        // Confirmation appears only after a preview exists, so a revision is
                        // created only from a reviewed selection.
                        Button(
                            onClick = { scope.launch { repository.confirmHistoryUndo() } },
                            enabled = !busy,
                        ) { Text("Create new revision") }
                    }
                    OutlinedButton(
                        onClick = { scope.launch { repository.syncNow() } },
                        enabled = !busy,
                    ) { Text("Sync now") }
                }
            }
        }
    }
}

/**
 * Known keys get fixed labels. Any other key has its first character uppercased, so "lyrics"
 * becomes "Lyrics".
 */
fun historyLabel(field: String): String = when (field) {
    "pitchSemitones" -> "Pitch (semitones)"
    "speedPercent" -> "Speed (%)"
    "metronomeBpm" -> "Metronome tempo"
    "metronomeTimeSig" -> "Time signature"
    "durationSec" -> "Duration (seconds)"
    "lyricsSource" -> "Lyrics source"
    "tagIds" -> "Tags"
    "markers" -> "Jump points"
    else -> field.replaceFirstChar { it.uppercase() }
}

fun historyValue(
    field: String,
    value: JsonElement?,
    labels: JsonObject,
): String {
    // Both a missing element and a JSON null render the same placeholder.
    if (value == null || value.isJsonNull) return "None / unavailable"
    if (field == "tagIds") {
        // Each tag id is looked up in labels, and its "label" string is used. For ["a"] with empty
        // labels the result is "Unavailable tag", and an empty array gives "No tags".
        return value.asJsonArray.joinToString { id ->
            labels.getAsJsonObject(id.asString)?.get("label")?.asString
                ?: "Unavailable tag"
        }.ifEmpty { "No tags" }
    }
    if (field == "markers") {
        // Markers form an object whose keys are ignored, producing one line per marker. positionMs
        // 1500 with label "Intro" gives "1.5s · Intro". Deleted markers are prefixed "Removed: ",
        // and a missing position reads as 0.0s.
        return value.asJsonObject.entrySet().joinToString("\n") { (_, raw) ->
            val marker = raw.asJsonObject
            val deleted = marker.get("deleted")?.asBoolean == true
            val seconds = (marker.get("positionMs")?.asLong ?: 0L) / 1000.0
            "${if (deleted) "Removed: " else ""}${seconds}s · ${marker.get("label")?.asString.orEmpty()}"
        }.ifEmpty { "No jump points" }
    }
    // Primitives print via asString. Arrays or objects in fields other than tagIds and markers
    // print "Structured value".
    return if (value.isJsonPrimitive) value.asString else "Structured value"
}
