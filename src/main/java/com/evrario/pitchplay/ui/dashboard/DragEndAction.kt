package com.evrario.pitchplay.ui.dashboard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Reports a reorder if the row was dropped at another index, then resets the drag state. */
internal class DragEndAction(
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableFloatState,
    private val targetIndex: MutableState<Int?>,
    private val onReorder: (Int, Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val currentIndex = draggingIndex.value
        val target = targetIndex.value
        // A drop on its own slot, or with either index unset, reports nothing.
        if (currentIndex != null && target != null && currentIndex != target) {
            onReorder(currentIndex, target)
        }
        // The reset runs even after a reorder, so the next drag starts from null indices and zero
        // offset.
        draggingIndex.value = null
        dragOffsetY.floatValue = 0f
        targetIndex.value = null
    }
}
