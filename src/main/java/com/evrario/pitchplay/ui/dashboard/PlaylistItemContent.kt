/*
 * Draws one playlist row: invoke looks up the song at an index, its tags and current-song status,
 * and hands them to SongRow with per-song callbacks wrapped in remembered actions. draggingIndex,
 * dragOffsetY and targetIndex are caller-owned state shared by every row. The dragged row is
 * raised and fed dragOffsetY through a graphics layer. When reordering is enabled, a drag-handle
 * icon attaches a DragGestureHandler that gets that shared state plus onReorder and listState.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.Tag

/**
 * invoke reads rows from items, while songs serves only as a pointerInput key, so the drag gesture
 * restarts whenever that list changes.
 */
internal class PlaylistItemContent(
    private val items: List<Song>,
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableFloatState,
    private val songTagMap: Map<String, List<Tag>>,
    private val currentSongId: String,
    private val onTap: (Song) -> Unit,
    private val onOpenSongDetail: (Song) -> Unit,
    private val onEdit: (Song) -> Unit,
    private val onEditTags: (Song) -> Unit,
    private val onFilterTag: (String) -> Unit,
    private val onRedownload: (Song) -> Unit,
    private val onShare: (Song) -> Unit,
    private val onDelete: (Song) -> Unit,
    private val reorderEnabled: Boolean,
    private val songs: List<Song>,
    private val onReorder: (Int, Int) -> Unit,
    private val listState: LazyListState,
    private val targetIndex: MutableState<Int?>,
) {
    /**
     * The index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // draggingIndex holds at most one index, and null means no drag; with draggingIndex 3,
        // only the row at index 3 gets zIndex 1f.
        val isBeingDragged = draggingIndex.value == index
        // The graphics layer is remembered on isBeingDragged, so a new layer object is built only
        // when this row starts or stops being dragged.
        Box(
            modifier = Modifier
                .zIndex(if (isBeingDragged) 1f else 0f)
                .graphicsLayer(remember(isBeingDragged) { DragTranslationLayer(isBeingDragged, dragOffsetY) })
                .background(MaterialTheme.colorScheme.surface),
        ) {
            // Songs missing from songTagMap get an empty tag list. Each wrapper keeps its instance
            // across recompositions until its callback or song changes, while onFilterTag passes
            // through unwrapped because it takes a tag name.
            SongRow(
                song = song,
                tags = songTagMap[song.id] ?: emptyList(),
                isCurrentSong = song.id == currentSongId,
                onTap = remember(onTap, song) { TapSongAction(onTap, song) },
                onOpenSongDetail = remember(onOpenSongDetail, song) { OpenSongDetailAction(onOpenSongDetail, song) },
                onEdit = remember(onEdit, song) { EditSongAction(onEdit, song) },
                onEditTags = remember(onEditTags, song) { EditTagsAction(onEditTags, song) },
                onFilterTag = onFilterTag,
                onRedownload = remember(onRedownload, song) { RedownloadSongAction(onRedownload, song) },
                onShare = remember(onShare, song) { ShareSongAction(onShare, song) },
                onDelete = remember(onDelete, song) { DeleteSongAction(onDelete, song) },
                dragHandle = if (reorderEnabled) {
                    {
                        Icon(
                            Icons.Default.DragHandle,
                            contentDescription = "Drag to reorder",
                            modifier = Modifier
                                .size(28.dp)
                                .pointerInput(
                                    songs,
                                    remember(index, onReorder, listState) {
                                        // The handler is remembered on index, onReorder and
                                        // listState, so a row at a new index gets a fresh handler,
                                        // which also changes the pointerInput key.
                                        DragGestureHandler(
                                            index,
                                            draggingIndex,
                                            dragOffsetY,
                                            targetIndex,
                                            onReorder,
                                            listState,
                                        )
                                    },
                                ),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    null
                },
            )
        }
        // The divider sits outside the Box, so it is neither raised nor offset with a dragged row.
        HorizontalDivider()
    }
}
