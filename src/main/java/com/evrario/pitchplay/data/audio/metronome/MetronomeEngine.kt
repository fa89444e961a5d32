package com.evrario.pitchplay.data.audio.metronome

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.math.max

/**
 * Plays short click samples at a configurable BPM and time signature.
 *
 * Architecture:
 *  - Owns its own AudioTrack (44.1 kHz mono PCM 16-bit, MODE_STREAM).
 *  - One background thread runs a tight write loop: it assembles 1024-frame chunks
 *    of mono PCM in memory (silence by default, with click samples copied in at the
 *    right phase) and pushes them into the AudioTrack via the blocking write() call.
 *    AudioTrack.write in MODE_STREAM blocks when the HAL buffer is full, which paces
 *    the loop at exactly the playback rate — no Thread.sleep, no Handler.postDelayed.
 *  - The loop tracks AudioTrack.playbackHeadPosition to know when each beat's
 *    sample has actually been played, then fires [onBeat] so the UI pulse animation
 *    can line up with what the user hears.
 *  - Independent of SoundTouchAudioProcessor, Media3, and the song player.
 *
 * Thread-safety:
 *  - [start] / [stop] / [restart] / [setBpm] / [setBeatsPerMeasure] must be called
 *    from a single owning thread (the Activity's main thread, in practice).
 *  - [onBeat] callbacks fire on the writer thread.
 */
class MetronomeEngine(
    context: Context,
) : MetronomeClicker {
    private val appContext = context.applicationContext

    /**
     * Read by the writer thread at each beat, so changes apply from the next beat without a
     * restart.
     */
    @Volatile
    private var bpm: Int = 120

    @Volatile
    private var beatsPerMeasure: Int = 4

    @Volatile
    private var running: Boolean = false

    private var track: AudioTrack? = null
    private var thread: Thread? = null

    @Volatile
    override var onBeat: ((beatIndex: Int, isAccent: Boolean) -> Unit)? = null

    // A write loop that ended on an error leaves running set; its dead thread means not running.
    override val isRunning: Boolean get() = running && thread?.isAlive != false

    override fun setBpm(value: Int) {
        // The accepted range is defined by MetronomeTiming.clampBpm.
        bpm = MetronomeTiming.clampBpm(value)
    }

    override fun setBeatsPerMeasure(value: Int) {
        // Zero or negative values are ignored and the previous value is kept.
        if (value > 0) beatsPerMeasure = value
    }

    @Synchronized
    override fun start() {
        // A second start while running is ignored. A loop that ended on an error is cleaned up
        // first, releasing its track.
        if (isRunning) return
        stop()

        val samples = try {
            ClickSamples.load(appContext)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load click samples", e)
            // On failure, nothing is started and isRunning stays false.
            return
        }

        val sampleRate = SAMPLE_RATE
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Generous internal buffer for jitter absorption.
        val bufferBytes = max(minBuffer * 2, 8192)

        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufferBytes)
            .build()

        // The builder can return an uninitialised track, which must still be released.
        if (audioTrack.state != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack failed to initialise (state=${audioTrack.state})")
            audioTrack.release()
            return
        }

        track = audioTrack
        // Set before the thread starts, so the loop's first check passes.
        running = true
        audioTrack.play()

        thread = Thread(
            { writeLoop(audioTrack, samples) },
            "MetronomeEngine"
        ).apply {
            // Top priority lowers the chance of preemption delaying a write and starving the
            // track.
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    @Synchronized
    override fun stop() {
        // A no-op when nothing was started.
        if (!running && thread == null) return
        running = false
        thread?.let {
            try {
                // Waits at most 500 ms. A blocking write normally returns within about one chunk.
                it.join(500L)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        thread = null
        track?.let { at ->
            try {
                if (at.state == AudioTrack.STATE_INITIALIZED) {
                    // stop() throws on an uninitialised track, so it is guarded. release() always
                    // runs.
                    at.stop()
                }
            } catch (e: IllegalStateException) {
                // Already stopped — fine, release anyway.
            }
            at.release()
        }
        track = null
    }

    /** Cleanly applies a parameter change. Stops, then starts. */
    @Synchronized
    override fun restart() {
        // @Synchronized is reentrant, so calling these from inside restart does not deadlock.
        stop()
        start()
    }

    /**
     * The write loop. Generates 1024-frame chunks, writes them, and fires [onBeat]
     * for each beat that has been played.
     */
    private fun writeLoop(at: AudioTrack, samples: ClickSamples.Samples) {
        val chunk = ShortArray(CHUNK_FRAMES)

        // Beats waiting for the playback head to reach their frame.
        val pending = ArrayDeque<PendingBeat>()

        // Absolute frame counters (Longs so we don't wrap on multi-hour sessions).
        var nextBeatFrame: Long = 0L
        // Position within the measure, advanced by MetronomeTiming.
        var beatIndex: Int = 0

        // Per-click playback state: which click buffer is currently being copied in, and at what
        // offset. When [activeClick] is null we're emitting silence.
        var activeClick: ShortArray? = null
        var clickOffset: Int = 0

        // Frame-clock for chunk writes.
        var generatedFrames: Long = 0L

        try {
            while (running) {
                // Build one chunk:
                //   - Start by zeroing the buffer (silence).
                //   - Walk frame-by-frame: when the absolute frame hits a beat boundary,
                //     kick off the corresponding click buffer. Copy any active click's
                //     next sample into this frame and advance.
                chunk.fill(0)
                var i = 0
                while (i < CHUNK_FRAMES) {
                    val absoluteFrame = generatedFrames + i

                    // Beat boundary?
                    if (absoluteFrame == nextBeatFrame) {
                        val isAccent = MetronomeTiming.isAccent(beatIndex, beatsPerMeasure)
                        // A new beat cuts off any click still sounding.
                        activeClick = if (isAccent) samples.accent else samples.click
                        clickOffset = 0
                        pending.addLast(PendingBeat(nextBeatFrame, beatIndex, isAccent))
                        beatIndex = MetronomeTiming.nextBeatIndex(beatIndex, beatsPerMeasure)
                        // bpm is read here, so a tempo change first shifts the beat after this
                        // one.
                        nextBeatFrame += MetronomeTiming.framesPerBeat(bpm, SAMPLE_RATE)
                    }

                    val click = activeClick
                    if (click != null && clickOffset < click.size) {
                        chunk[i] = click[clickOffset]
                        clickOffset++
                        if (clickOffset >= click.size) {
                            activeClick = null
                        }
                    }
                    i++
                }
                generatedFrames += CHUNK_FRAMES

                // Blocking write — paces the loop at the AudioTrack playback rate.
                val written = at.write(chunk, 0, CHUNK_FRAMES)
                // A negative value is an AudioTrack error code, and the loop ends.
                if (written < 0) {
                    Log.e(TAG, "AudioTrack.write error: $written")
                    break
                }

                // The head position is an unsigned 32-bit frame count.
                val head = at.playbackHeadPosition.toLong() and 0xFFFFFFFFL
                // Beats fire once the played position reaches their frame, so the callback can lag
                // the sound by up to one chunk.
                while (pending.isNotEmpty() && head >= pending.first().frame) {
                    val b = pending.removeFirst()
                    // Runs on this thread, so a slow callback delays the next write.
                    onBeat?.invoke(b.beatIndex, b.accent)
                }
            }
        } catch (e: Exception) {
            // Caught so a failure ends the loop instead of crashing the thread.
            Log.e(TAG, "Metronome write loop failed", e)
        }
    }

    /**
     * frame is the absolute output frame where the click starts.
     */
    private data class PendingBeat(val frame: Long, val beatIndex: Int, val accent: Boolean)

    companion object {
        private const val TAG = "MetronomeEngine"
        /**
         * 1024 frames at 44100 Hz is about 23.2 ms per write.
         */
        private const val CHUNK_FRAMES = 1024
        const val SAMPLE_RATE = 44100
    }
}
