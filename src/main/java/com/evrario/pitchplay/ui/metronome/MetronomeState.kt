package com.evrario.pitchplay.ui.metronome

/**
 * UI-facing metronome state.
 *
 * @param isOpen whether the draggable overlay card is shown. Closing the card stops the click.
 * @param blockedByPlayback true while song audio is playing, so the panel can show an inline
 *   notice that the metronome cannot start.
 */
data class MetronomeState(
  val isRunning: Boolean = false,
  val bpm: Int = 120,
  val timeSignature: TimeSignature = TimeSignature.FOUR_FOUR,
  val currentBeat: Int = 0,
  val blockedByPlayback: Boolean = false,
  val isOpen: Boolean = false,
)
