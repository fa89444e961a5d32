/*
 * Renders one song as a playlist row, and formats second counts as clock text for this row and the
 * player. The background and the title's weight mark the current song. A details line joins
 * artist, duration, pitch, any speed other than 100 % and a not-downloaded note with " · ", and
 * turns to the error colour when the song has no audio path. Tag chips, an open-in-player button,
 * an overflow menu with five actions and an optional drag handle follow. Every action is a
 * callback passed in; the row's only own state is whether the menu is open.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.Tag
import com.evrario.pitchplay.data.playback.pitchDisplay

/** "m:ss", or "h:mm:ss" from one hour on. */
internal fun formatDuration(seconds: Int): String {
    // Integer division drops the remainders in turn: 3725 s gives h = 1, then 3725 % 3600 = 125
    // and 125 / 60 = 2 for m, and 3725 % 60 = 5 for s.
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    // Minutes are padded only in the hour form, so 3725 s gives "1:02:05" while 65 s gives "1:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** One playlist row: title, details, tag chips, open-in-player, the row menu and the drag handle. */
@Composable
fun SongRow(
    song: Song,
    tags: List<Tag>,
    isCurrentSong: Boolean,
    onTap: () -> Unit,
    onOpenSongDetail: () -> Unit,
    onEdit: () -> Unit,
    onEditTags: () -> Unit,
    onFilterTag: (String) -> Unit,
    onRedownload: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    dragHandle: (@Composable () -> Unit)?,
) {
    // Held with remember in this row, so the open menu is forgotten if the row leaves composition,
    // for example when it scrolls out of a lazy list.
    var menuOpen by remember { mutableStateOf(false) }
    // A song with no audio file is not queued by the view model.
    val downloaded = song.audioPath.isNotBlank()
    // The background comes before clickable and padding, so the highlight and the tap area cover
    // the padded edges too. Padding is set only on the start, top and bottom, which leaves the
    // trailing icons flush with the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isCurrentSong) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onTap)
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the fixed icon buttons and drag handle
        // leave, so a long title is ellipsized instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                song.title,
                fontWeight = if (isCurrentSong) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops every null: a blank artist, a speed of exactly 100 and the note
            // for a downloaded song. For example, no artist, 200 s and speed 90 give "3:20", then
            // the pitch text, then "90%".
            val details = listOfNotNull(
                song.artist?.takeIf { it.isNotBlank() },
                formatDuration(song.durationSec),
                pitchDisplay(song.pitchSemitones),
                if (song.speedPercent != 100) "${song.speedPercent}%" else null,
                if (!downloaded) "Not downloaded" else null,
            )
            // The colour test is the same downloaded flag that adds "Not downloaded" above, so a
            // red line always ends with that note.
            Text(
                details.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = if (downloaded) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no tags the FlowRow is left out, so it adds no empty height under the details.
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each chip's click object is remembered under the pair (onFilterTag, tag), so
                    // recomposition reuses it until the callback or that tag changes.
                    tags.forEach { tag ->
                        SuggestionChip(
                            onClick = remember(onFilterTag, tag) { TagFilterAction(onFilterTag, tag) },
                            label = { Text(tag.name) },
                        )
                    }
                }
            }
        }
        // This button has its own click handler, so tapping it calls onOpenSongDetail and not the
        // row's onTap.
        IconButton(onClick = onOpenSongDetail) {
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open in player")
        }
        // The Box wraps the button so the DropdownMenu opens anchored to the overflow icon.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Song options")
            }
            // Each item sets menuOpen to false before running its action, so the menu is already
            // closed when the action opens a dialog or removes the row.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                listOf(
                    "Edit" to onEdit,
                    "Edit tags" to onEditTags,
                    "Re-download" to onRedownload,
                    "Share" to onShare,
                    "Delete" to onDelete,
                ).forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                }
            }
        }
        // With a null handle nothing is composed, and the row ends at the menu button.
        dragHandle?.invoke()
    }
}
