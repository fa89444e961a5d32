package com.evrario.pitchplay.ui.player

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Player gestures skip to the next or previous track.
internal class PlayerGestureHandler(
    private val vm: PlayerViewModel
) : PointerInputEventHandler {
    /**
     * Order matters: the first callback skips to the next track, the second to the previous.
     */
    override suspend fun PointerInputScope.invoke() {
        detectPlayerGestures(
            { vm.skipNext() },
            { vm.skipPrev() },
        )
    }
}
