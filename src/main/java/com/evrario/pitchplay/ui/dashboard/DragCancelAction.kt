/*
 * Clears the drag state shared with the start, move and end handlers on cancel, so the offset
 * returns to zero and no reorder is reported.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Resets the drag state without reordering. */
internal class DragCancelAction(
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableFloatState,
    private val targetIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        draggingIndex.value = null
        dragOffsetY.floatValue = 0f
        targetIndex.value = null
    }
}
