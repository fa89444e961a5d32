/*
 * Accumulates the dragged row's vertical offset on each move and retargets the visible row whose
 * center is nearest the shifted center.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Adds the vertical drag amount to the offset and targets the visible row whose center
 * is closest to the dragged row's center.
 */
internal class DragMoveHandler(
    private val listState: LazyListState,
    private val dragOffsetY: MutableFloatState,
    private val draggingIndex: MutableState<Int?>,
    private val targetIndex: MutableState<Int?>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        dragOffsetY.floatValue = dragOffsetY.floatValue + offset.y
        val layoutInfo = listState.layoutInfo
        val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == draggingIndex.value }
        // A dragged row scrolled out of view leaves the target unchanged.
        if (itemInfo != null) {
            // Example: a row at offset 200, size 100, dragged down 130 has center 380, so a row at
            // offset 300 (center 350) wins over one at 400 (center 450).
            val centerY = itemInfo.offset + itemInfo.size / 2 + dragOffsetY.floatValue
            val target = layoutInfo.visibleItemsInfo.minByOrNull {
                kotlin.math.abs((it.offset + it.size / 2) - centerY)
            }
            targetIndex.value = target?.index ?: targetIndex.value
        }
    }
}
