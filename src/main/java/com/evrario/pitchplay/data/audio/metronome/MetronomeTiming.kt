package com.evrario.pitchplay.data.audio.metronome

/** Pure frame/time conversions, beat sequencing, and BPM bounds. */
object MetronomeTiming {
    const val MIN_BPM = 30
    const val MAX_BPM = 240

    fun clampBpm(bpm: Int): Int = bpm.coerceIn(MIN_BPM, MAX_BPM)

    /** Whole output frames in one beat, using integer truncation from the configured sample rate. */
    fun framesPerBeat(bpm: Int, sampleRate: Int): Int =
        (sampleRate.toLong() * 60L / clampBpm(bpm)).toInt()

    /**
     * 120 BPM gives 500.0 ms per beat.
     */
    fun millisPerBeat(bpm: Int): Double = 60_000.0 / clampBpm(bpm)

    fun isAccent(beatIndex: Int, beatsPerMeasure: Int): Boolean =
        Math.floorMod(beatIndex, beatsPerMeasure) == 0

    /**
     * Wraps to 0 after the last beat, so beat 3 of 4 gives 0; a beatsPerMeasure of 0 throws.
     */
    fun nextBeatIndex(beatIndex: Int, beatsPerMeasure: Int): Int =
        Math.floorMod(beatIndex + 1, beatsPerMeasure)
}
