/*
 * Drives drag-to-reorder for one list row by passing four handlers to detectDragGestures, all
 * sharing the same dragging index, offset and target states. Start marks the row, each move shifts
 * it and retargets, and end or cancel resets the states, with only end reporting a reorder.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Wires the drag-to-reorder callbacks for the row at [index]. */
internal class DragGestureHandler(
    private val index: Int,
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableFloatState,
    private val targetIndex: MutableState<Int?>,
    private val onReorder: (Int, Int) -> Unit,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Arguments are positional: start, end, cancel, then drag, matching the parameter order of
        // detectDragGestures.
        detectDragGestures(
            DragStartHandler(index, draggingIndex, dragOffsetY, targetIndex),
            DragEndAction(draggingIndex, dragOffsetY, targetIndex, onReorder),
            DragCancelAction(draggingIndex, dragOffsetY, targetIndex),
            DragMoveHandler(listState, dragOffsetY, draggingIndex, targetIndex))
    }
}
