/*
 * Accumulates drag movement into two caller-owned Compose offset states.
 */
package com.evrario.pitchplay.ui.player

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Moves the floating jump-points panel by the drag amount. */
internal class FloatingJumpPointsDragHandler(
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change keeps other pointer handlers from also acting on the drag.
        detectDragGestures { change, dragAmount ->
            change.consume()
            // Deltas add up: two drags of (10, -4) take the offset from (0, 0) to (20, -8).
            offsetX.value += dragAmount.x
            offsetY.value += dragAmount.y
        }
    }
}
