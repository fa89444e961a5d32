package com.evrario.pitchplay.ui.metronome

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag handler for the overlay card: each drag delta is added to the card's offset.
 */
internal class MetronomeOverlayDragHandler(
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change keeps enclosing gesture handlers from also acting on this drag.
        detectDragGestures { change, dragAmount ->
            change.consume()
            // Offsets accumulate without bounds. Nothing here keeps the card on screen.
            offsetX.value += dragAmount.x
            offsetY.value += dragAmount.y
        }
    }
}
