/*
 * Compose UI for a metronome. MetronomePanel collects the MetronomeViewModel state and, while the
 * panel is open, shows a floating card anchored at the bottom-start of the enclosing Box.
 * MetronomeOverlay owns the card's drag position and title bar, and it hands the body to
 * MetronomeControls. That body draws tempo buttons, a slider, time-signature chips, a beat
 * indicator, a blocking notice and transport buttons. Every user action goes back through
 * callbacks bound to view model methods. Apart from the drag offset, each value shown comes from
 * the emitted MetronomeState.
 */
package com.evrario.pitchplay.ui.metronome

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import kotlin.math.roundToInt

/** Test tag on the BPM [Slider]. */
const val BPM_SLIDER_TAG = "metronome_bpm_slider"

/** BPM slider range. */
private const val MIN_BPM_F = 30f
/**
 * The slider spans 30 to 240, and a dragged value is rounded before it is sent, so 119.6 becomes
 * 120. The plus and minus buttons send bare deltas and do no range check here.
 */
private const val MAX_BPM_F = 240f

/**
 * Host for the metronome: while the panel is open, a freely draggable overlay
 * at the bottom-start of the enclosing box holds every control (BPM, presets,
 * play/stop, reset).
 */
@Composable
fun BoxScope.MetronomePanel(
    model: MetronomeViewModel = viewModel(factory = MetronomeViewModel.Factory),
) {
    // Through the delegate, each new state emission recomposes the panel with the latest snapshot.
    val state by model.state.collectAsState()

    // Let the view model react when the app is backgrounded.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.handleStop() }

    // When isOpen turns false, the overlay leaves composition and its remembered drag offset goes
    // with it. Reopening the panel therefore starts at the anchor again.
    if (state.isOpen) {
        // These arguments are positional, so they must stay in the same order as
        // MetronomeOverlay's parameters. Passing null for onClose while running hides the close
        // button, and the user has to stop the metronome before closing.
        MetronomeOverlay(
            state,
            model::start,
            model::stop,
            model::restart,
            model::adjustBpm,
            model::setBpm,
            model::setTimeSignature,
            onClose = if (state.isRunning) null else model::close,
        )
    }
}

/**
 * Draws the draggable card. It keeps its own pixel offset from the bottom-start anchor and passes
 * every metronome callback straight through to MetronomeControls.
 */
@Composable
private fun BoxScope.MetronomeOverlay(
    state: MetronomeState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRestart: () -> Unit,
    onBpmDelta: (Int) -> Unit,
    onBpmSet: (Int) -> Unit,
    onTimeSignature: (TimeSignature) -> Unit,
    onClose: (() -> Unit)?,
) {
    // Drag offset survives rotation.
    var offsetX by rememberSaveable { mutableStateOf(0f) }
    // Both offsets are in pixels and hold the running sum of all drag deltas. They are rounded
    // only when placed, so fractional movement still adds up across events.
    var offsetY by rememberSaveable { mutableStateOf(0f) }

    // The modifier order matters here. Alignment and safe-drawing insets come first, so the offset
    // moves the card relative to its inset-safe anchor. The offset lambda reads state during
    // layout, so dragging re-places the card without recomposing it. The padding and width bounds
    // (240 to 300 dp) come after the offset, so they move along with the card.
    Surface(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            .padding(8.dp)
            .widthIn(min = 240.dp, max = 300.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column {
            // Title bar doubles as the drag handle, then a divider, then the
            // controls.
            Row(
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
                    .pointerInput(Unit) {
                        // Consuming each change stops the same drag from also reaching enclosing
                        // gesture handlers. Because the key is Unit, the detector keeps running
                        // across recompositions instead of restarting.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            offsetX += dragAmount.x
                            offsetY += dragAmount.y
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.DragIndicator,
                    contentDescription = "Move metronome",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A fixed gap between the drag icon and the title, which takes all remaining
                // width.
                Spacer(Modifier.size(width = 6.dp, height = 1.dp))
                Text(
                    text = "Metronome",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The close button exists only when a close callback is given. The panel withholds
                // it while the metronome runs.
                if (onClose != null) {
                    IconButton(onClick = onClose, modifier = Modifier.size(40.dp)) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Close metronome",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            HorizontalDivider()
            // The divider separates the drag area from the controls, so gestures on the controls
            // never move the card.
            MetronomeControls(
                state = state,
                onStart = onStart,
                onStop = onStop,
                onRestart = onRestart,
                onBpmDelta = onBpmDelta,
                onBpmSet = onBpmSet,
                onTimeSignature = onTimeSignature,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * The metronome's control body: tempo, time-signature presets, beat
 * indicator, and play/stop and reset.
 */
@Composable
fun MetronomeControls(
    state: MetronomeState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRestart: () -> Unit,
    onBpmDelta: (Int) -> Unit,
    onBpmSet: (Int) -> Unit,
    onTimeSignature: (TimeSignature) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This composable holds no state; every value comes from state and every change goes out
    // through a callback, so it can be hosted outside the overlay too.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tap asks for a change of exactly one BPM; clamping, if any, is up to the
            // receiver.
            IconButton(onClick = { onBpmDelta(-1) }) {
                Icon(Icons.Default.Remove, contentDescription = "Slow down")
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = state.bpm.toString(),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "BPM",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = { onBpmDelta(1) }) {
                Icon(Icons.Default.Add, contentDescription = "Speed up")
            }
        }

        // The thumb always shows the view model's BPM.
        Slider(
            value = state.bpm.toFloat(),
            onValueChange = { onBpmSet(it.roundToInt()) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(BPM_SLIDER_TAG)
                .semantics {
                    // The label is rebuilt on each recomposition, so at 120 BPM a screen reader
                    // hears "Tempo, 120 BPM".
                    contentDescription = "Tempo, ${state.bpm} BPM"
                },
            valueRange = MIN_BPM_F..MAX_BPM_F,
        )

        // Time-signature presets.
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip per TimeSignature entry, in declaration order. Only the entry equal to the
            // current signature is shown as selected.
            TimeSignature.entries.forEach { signature ->
                FilterChip(
                    selected = state.timeSignature == signature,
                    onClick = { onTimeSignature(signature) },
                    label = { Text(signature.label) },
                )
            }
        }

        // Beat indicator: one dot per beat, the current beat highlighted;
        // shown only while running.
        if (state.isRunning) {
            // currentBeat is zero-based, and the first beat of the measure is index 0.
            BeatIndicator(
                beatsPerMeasure = state.timeSignature.beatsPerMeasure,
                currentBeat = state.currentBeat,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }

        // The notice shows only when playback blocks the metronome and it is not already running.
        // A metronome that is running stays controllable.
        if (state.blockedByPlayback && !state.isRunning) {
            Text(
                text = "Stop the song to use the metronome.",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Running always allows transport, so Stop works even when blocked. When stopped,
            // transport is allowed only if not blocked. For example, running and blocked gives
            // true; stopped and blocked gives false.
            val canTransport = state.isRunning || !state.blockedByPlayback
            IconButton(
                onClick = { if (state.isRunning) onStop() else onStart() },
                enabled = canTransport,
            ) {
                Icon(
                    if (state.isRunning) Icons.Default.Stop else Icons.Default.PlayArrow,
                    contentDescription = if (state.isRunning) "Stop metronome" else "Start metronome",
                )
            }
            // Reset uses the same rule, so it is disabled exactly when Start is.
            IconButton(onClick = onRestart, enabled = canTransport) {
                Icon(Icons.Default.Replay, contentDescription = "Reset metronome")
            }
        }
    }
}

/**
 * Draws one marker per beat, with the first beat larger and square, and colors only the marker at
 * currentBeat.
 */
@Composable
private fun BeatIndicator(beatsPerMeasure: Int, currentBeat: Int, modifier: Modifier = Modifier) {
    // One spoken description for the whole row instead of a node per dot.
    Row(
        modifier = modifier.clearAndSetSemantics {
            // This converts the zero-based beat for speech; currentBeat 2 with four beats reads
            // "Beat 3 of 4".
            contentDescription = "Beat ${currentBeat + 1} of $beatsPerMeasure"
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (beat in 0 until beatsPerMeasure) {
            // Beat 0 is the accent and is drawn as an 18 dp rounded square; the other beats are 13
            // dp circles.
            val isAccent = beat == 0
            val isCurrent = beat == currentBeat
            val size: Dp = if (isAccent) 18.dp else 13.dp
            // Only the marker whose index equals currentBeat gets the primary color. If
            // currentBeat is outside 0 until beatsPerMeasure, no marker is highlighted.
            val color = when {
                isCurrent -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
                    .copy(alpha = 0.30f)
            }
            // Each marker is an empty sized Box whose shape and fill come only from its
            // background.
            Box(
                modifier = Modifier
                    .size(size)
                    .background(
                        color,
                        if (isAccent) RoundedCornerShape(4.dp) else CircleShape,
                    ),
            )
        }
    }
}
