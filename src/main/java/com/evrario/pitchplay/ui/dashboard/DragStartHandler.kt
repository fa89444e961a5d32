package com.evrario.pitchplay.ui.dashboard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Starts dragging the row at [index], with itself as the initial target. */
internal class DragStartHandler(
    private val index: Int,
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableFloatState,
    private val targetIndex: MutableState<Int?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The touch position is ignored. The row index alone identifies the drag.
        draggingIndex.value = index
        dragOffsetY.floatValue = 0f
        // Starting with the target on itself means a drop without movement reports no reorder.
        targetIndex.value = index
    }
}
