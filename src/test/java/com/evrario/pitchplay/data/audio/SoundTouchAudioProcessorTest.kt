/*
 * Checks SoundTouchAudioProcessor by feeding it a synthetic mono sine and measuring the output:
 * the sample count shows the tempo and the rising zero crossings show the pitch. The run helper
 * configures and flushes the processor, then queues the input in chunks and drains the output
 * after each one. It then signals end of stream, drains until the processor reports ended, and
 * resets it, so one instance can be reused with new tempo and pitch settings.
 */
package com.evrario.pitchplay.data.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SoundTouchAudioProcessorTest {
    /**
     * The same rate is used for the format and for the sine, so one second of audio is 44100
     * frames.
     */
    private val rate = 44100

    /** Runs [frames] of a mono sine through the processor in 4096-frame buffers; returns what came out. */
    private fun run(processor: SoundTouchAudioProcessor, frames: Int, hz: Double = 440.0): ShortArray {
        processor.configure(AudioProcessor.AudioFormat(rate, 1, C.ENCODING_PCM_16BIT))
        processor.flush()
        val out = ArrayList<Short>()
        fun drain() {
            // Output is read in native byte order, the same order the input is written in, two
            // bytes per 16-bit sample.
            val b = processor.output.order(ByteOrder.nativeOrder())
            while (b.remaining() >= 2) out.add(b.short)
        }
        var i = 0
        while (i < frames) {
            // Chunks hold at most 4096 frames: 88200 frames become 21 full chunks (86016 frames)
            // and a last chunk of 2184.
            val n = minOf(4096, frames - i)
            val input = ByteBuffer.allocateDirect(n * 2).order(ByteOrder.nativeOrder())
            // The phase uses the absolute frame index i + it, so the sine continues unbroken
            // across chunk boundaries; the amplitude of 12000 fits in a Short.
            repeat(n) { input.putShort((sin(2 * PI * hz * (i + it) / rate) * 12000).toInt().toShort()) }
            input.flip()
            processor.queueInput(input)
            drain()
            i += n
        }
        // Without end of stream and draining until isEnded, the processor's buffered tail would be
        // lost and the size checks below would come out short.
        processor.queueEndOfStream()
        while (!processor.isEnded) drain()
        processor.reset()
        return out.toShortArray()
    }

    /**
     * A sine crosses from negative to non-negative once per cycle, so the count over a run equals
     * frequency times duration.
     */
    private fun crossings(s: ShortArray) = (1 until s.size).count { s[it - 1] < 0 && s[it] >= 0 }

    @Test
    fun tempoTwoHalvesTheFramesAndPitchKeepsThemWithTheToneShifted() {
        val frames = rate * 2
        val processor = SoundTouchAudioProcessor()
        assertEquals(frames, run(processor, frames).size) // identity: pass-through

        processor.tempo = 2.0f
        val fast = run(processor, frames)
        // The tolerance is rate / 100 = 441 frames around the expected 44100.
        assertEquals(frames / 2.0, fast.size.toDouble(), rate / 100.0) // the tail is flushed, not dropped
        assertEquals(440.0, crossings(fast).toDouble(), 10.0) // 440 Hz for one second of output

        processor.tempo = 1.0f
        processor.pitchSemitones = 12f
        val up = run(processor, frames)
        assertEquals(frames.toDouble(), up.size.toDouble(), rate / 100.0)
        // An octave up is 880 Hz; over two seconds that gives 1760 crossings, with a tolerance of
        // ±40.
        assertEquals(1760.0, crossings(up).toDouble(), 40.0) // an octave up: 880 Hz for two seconds
    }
}
