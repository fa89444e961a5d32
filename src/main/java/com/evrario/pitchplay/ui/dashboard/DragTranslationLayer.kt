package com.evrario.pitchplay.ui.dashboard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Shifts the row vertically by the drag offset while it is being dragged. */
internal class DragTranslationLayer(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Reading the state inside the layer block redraws only this layer on each drag step; rows
        // not being dragged stay at zero.
        graphicsLayer.translationY = if (isDragging) dragOffsetY.floatValue else 0f
    }
}
