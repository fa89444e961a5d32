package com.evrario.pitchplay.data.audio.metronome

/**
 * A click generator that fires a callback on each beat so the UI can pulse in time.
 *
 * Implementations own their own 44.1 kHz mono PCM 16-bit output path — they do NOT route
 * through Media3 / SoundTouch. The metronome runs simultaneously with song playback on a
 * separate audio stream.
 *
 * Thread-safety:
 *  - [start] / [stop] / [restart] / [setBpm] / [setBeatsPerMeasure] must be called from
 *    a single owning thread (the Activity main thread is the natural owner).
 *  - The [onBeat] callback is fired from the engine's writer thread; the consumer should
 *    schedule any UI work onto the main looper.
 */
interface MetronomeClicker {
    fun start()
    fun stop()
    fun restart()
    fun setBpm(value: Int)
    fun setBeatsPerMeasure(value: Int)
    val isRunning: Boolean
    /** Fires on every beat with (beatIndex, isAccent). */
    var onBeat: ((beatIndex: Int, isAccent: Boolean) -> Unit)?
}
