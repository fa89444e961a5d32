package com.evrario.pitchplay.ui.metronome

import com.evrario.pitchplay.data.audio.metronome.MetronomeClicker
import com.evrario.pitchplay.data.audio.metronome.MetronomeTiming
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the metronome click loop (delegated to [engine]) and the [state] machine.
 *
 * Beat callbacks from the engine are handed to [postBeat] before updating state. BPM and
 * time-signature changes are forwarded to the engine and persisted via the injected callbacks;
 * song-playback exclusivity is enforced here too — the engine is stopped the moment song
 * playback starts, and starts are blocked (with [MetronomeState.blockedByPlayback] set) while it plays.
 */
class MetronomeController(
  private val engine: MetronomeClicker,
  initialBpm: Int,
  initialTimeSignature: TimeSignature,
  private val persistBpm: (Int) -> Unit = {},
  private val persistTimeSignature: (TimeSignature) -> Unit = {},
  private val postBeat: (() -> Unit) -> Unit = { it() },
) {
  // Tracks actual song playback. blockedByPlayback is only the UI notice, while this flag is what
  // start and restart check.
  private var songPlaying = false

  private val _state = MutableStateFlow(
    MetronomeState(
      bpm = MetronomeTiming.clampBpm(initialBpm),
      timeSignature = initialTimeSignature,
    ),
  )
  val state: StateFlow<MetronomeState> = _state.asStateFlow()

  init {
    engine.setBpm(_state.value.bpm)
    engine.setBeatsPerMeasure(initialTimeSignature.beatsPerMeasure)
    // The beat index is stored exactly as the engine reports it. postBeat decides where the update
    // runs, and by default it runs inline on the engine's calling thread.
    engine.onBeat = { beat, _ -> postBeat { _state.update { state -> state.copy(currentBeat = beat) } } }
  }

  /** Called when song audio starts/stops. Starting playback stops any running click. */
  fun onSongPlayingChanged(isPlaying: Boolean) {
    songPlaying = isPlaying
    // The click is stopped before blockedByPlayback is set, so the state never shows both running
    // and blocked.
    if (isPlaying && _state.value.isRunning) stop()
    _state.update { it.copy(blockedByPlayback = isPlaying) }
  }

  /** Stops the click and applies the given BPM and time signature without persisting them. */
  fun hydrate(bpm: Int, timeSignature: TimeSignature) {
    if (_state.value.isRunning) stop()
    val clamped = MetronomeTiming.clampBpm(bpm)
    engine.setBpm(clamped)
    engine.setBeatsPerMeasure(timeSignature.beatsPerMeasure)
    // Beat is reset because the measure may have changed length. The persist callbacks are skipped
    // here.
    _state.update { it.copy(bpm = clamped, timeSignature = timeSignature, currentBeat = 0) }
  }

  fun open() {
    _state.update { it.copy(isOpen = true) }
  }

  /** Toggling the panel closed stops the click, as dismissing does. */
  fun toggleOpen() {
    if (_state.value.isOpen && _state.value.isRunning) stop()
    _state.update { it.copy(isOpen = !it.isOpen) }
  }

  /** Dismissing stops the click so it does not keep playing without the overlay. */
  fun close() {
    if (_state.value.isRunning) stop()
    _state.update { it.copy(isOpen = false) }
  }

  fun start() {
    if (songPlaying) {
      _state.update { it.copy(blockedByPlayback = true) }
      return
    }
    engine.start()
    // isRunning is taken from the engine instead of being assumed true after start.
    _state.update { it.copy(isRunning = engine.isRunning, currentBeat = 0, blockedByPlayback = false) }
  }

  fun stop() {
    engine.stop()
    _state.update { it.copy(isRunning = false, currentBeat = 0) }
  }

  fun restart() {
    if (songPlaying) {
      _state.update { it.copy(blockedByPlayback = true) }
      return
    }
    engine.restart()
    _state.update { it.copy(isRunning = engine.isRunning, currentBeat = 0, blockedByPlayback = false) }
  }

  fun setBpm(value: Int) {
    val clamped = MetronomeTiming.clampBpm(value)
    engine.setBpm(clamped)
    _state.update { it.copy(bpm = clamped) }
    persistBpm(clamped)
  }

  // This goes through setBpm, so the sum is clamped. For example, adding 5 at the upper limit
  // keeps the limit.
  fun adjustBpm(delta: Int) = setBpm(_state.value.bpm + delta)

  fun setTimeSignature(ts: TimeSignature) {
    engine.setBeatsPerMeasure(ts.beatsPerMeasure)
    _state.update { it.copy(timeSignature = ts) }
    persistTimeSignature(ts)
  }

  /** Leaves the engine stopped if it is running. */
  fun handleStop() {
    if (_state.value.isRunning) stop()
  }

  /** Detach the beat callback and stop the engine. */
  fun release() {
    // Detaching first means any beat reported while stopping no longer updates state.
    engine.onBeat = null
    engine.stop()
  }
}
