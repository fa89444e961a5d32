package com.evrario.pitchplay.ui.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed

/** Horizontal swipe distance (px) that switches a song. */
const val SONG_SWIPE_THRESHOLD_PX = 80f

/**
 * Tactile gestures for the player note area.
 *
 * - **Dominant-axis swipe**: once the accumulated motion passes the touch
 *   slop, the larger axis wins. Horizontal → consume the moves and, on lift,
 *   fire a song switch if the threshold was crossed; vertical → release the
 *   gesture entirely.
 * - **Tap**: too little motion before the lift → `onTap` with the down
 *   position.
 *
 * The axis capture is tracked manually through a nullable
 * `onHorizontal: Boolean?` (null = undecided).
 */
suspend fun PointerInputScope.detectPlayerGestures(
        onSwipeNext: () -> Unit,
        onSwipePrev: () -> Unit,
        /**
         * Tap bound to the exact down position. Never fired for horizontal
         * or vertical swipes.
         */
        onTap: ((Offset) -> Unit)? = null,
        swipeThresholdPx: Float = SONG_SWIPE_THRESHOLD_PX,
) {
    // All of this runs on the INITIAL (parent-first) pass.
    awaitEachGesture {
        // Await a finger-down on the initial pass, whether or not another
        // detector has already consumed it.
        val down = awaitUnconsumedDown(PointerEventPass.Initial)
        val pointerId = down.id
        var onHorizontal: Boolean? = null
        var accumX = 0f
        var accumY = 0f

        // The down event itself is not counted, so accumulation starts with the first event after
        // the finger lands.
        var event: PointerEvent? = awaitPointerEvent(PointerEventPass.Initial)
        while (event != null) {
            val change = event.changes.firstOrNull { it.id == pointerId }
            // Tracked pointer gone: end the gesture once no finger is pressed.
            if (change == null) {
                // Returning here skips the final dispatch, so no swipe or tap fires when the
                // tracked finger vanishes without a lift.
                if (event.changes.none { it.pressed }) return@awaitEachGesture
                event = awaitPointerEvent(PointerEventPass.Initial)
                continue
            }
            // A lift before the slop is reached leaves onHorizontal null, which is what makes it
            // count as a tap.
            if (change.changedToUpIgnoreConsumed() || !change.pressed) {
                break
            }

            // Accumulate motion, including deltas another recognizer has
            // already consumed.
            val pos = change.positionChangeIgnoreConsumed()
            accumX += pos.x
            accumY += pos.y

            if (onHorizontal == null) {
                val slop = viewConfiguration.touchSlop
                val mag = maxOf(kotlin.math.abs(accumX), kotlin.math.abs(accumY))
                if (mag >= slop) {
                    // A tie goes to horizontal. For example, accumX 6 and accumY -6 gives a
                    // horizontal swipe.
                    onHorizontal = kotlin.math.abs(accumX) >= kotlin.math.abs(accumY)
                    // Nothing has been consumed by this point, so later passes and other detectors
                    // still see the whole vertical drag.
                    if (!onHorizontal) break // vertical: release entirely.
                }
            }

            if (onHorizontal == true) {
                // Moves before the axis is decided are never consumed. The deciding event itself
                // is.
                change.consume()
            }
            event = awaitPointerEvent(PointerEventPass.Initial)
        }

        when (onHorizontal) {
            true -> {
                // A leftward drag (negative x) goes to the next song. With an 80 px threshold, -95
                // fires next, while -60 or +40 fires nothing.
                if (accumX <= -swipeThresholdPx) onSwipeNext()
                else if (accumX >= swipeThresholdPx) onSwipePrev()
            }
            // A clean tap: report it at the down position.
            null -> {
                // Here event is the one that ended the loop, which is the lift when the gesture
                // was a tap.
                val up = event?.changes?.firstOrNull { it.id == pointerId }
                if (up?.changedToUpIgnoreConsumed() == true) {
                    onTap?.invoke(down.position)
                }
            }
            false -> Unit // vertical: nothing.
        }
    }
}

/** Awaits the first finger-down regardless of whether it was consumed — the
 *  swipe/tap capture must key on whichever finger starts touching. */
private suspend fun AwaitPointerEventScope
        .awaitUnconsumedDown(pass: PointerEventPass): PointerInputChange {
    while (true) {
        val event = awaitPointerEvent(pass)
        val down = event.changes.firstOrNull { it.changedToDownIgnoreConsumed() }
        if (down != null) return down
    }
}
