package com.evrario.pitchplay.data.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Runs SoundTouch's pitch shift and tempo (time-stretch) on Media3's audio pipeline.
 *
 * Each parameter is independently "identity": pitchSemitones == 0 means source pitch unchanged,
 * tempo == 1.0 means source duration unchanged. When both are identity the processor becomes
 * a pass-through that copies input straight to output without touching the SoundTouch FIFO.
 *
 * When a parameter change crosses the identity boundary, the FIFO is cleared so stale samples
 * held under the old parameters do not leak into the new output. Calls while active append to
 * the FIFO and drain whatever the engine has ready. `onQueueEndOfStream` flushes the engine
 * and drains what it still held.
 *
 * The scalar parameter fields are `@Volatile`. Their setters, called from the app's thread, and
 * the pipeline's calls on the playback thread are synchronised on the processor, so a parameter
 * change never reaches an engine that is being destroyed or fed at the same moment.
 */
class SoundTouchAudioProcessor : BaseAudioProcessor() {
    @Volatile
    var pitchSemitones: Float = 0f
        @Synchronized set(value) {
            // Clamped to ±24 semitones, and compared after clamping, so repeated out-of-range
            // values do nothing.
            val clamped = value.coerceIn(-24f, 24f)
            if (clamped == field) return
            val wasPassThrough = isPassThrough()
            field = clamped
            // With no handle yet, only the field is stored, and onConfigure pushes it to the
            // engine later.
            if (handle != 0L) {
                // If we just crossed the identity boundary, discard any samples held under
                // the old parameters before the new ones take effect. Staying on the same
                // side of the boundary just reconfigures the engine in place.
                if (wasPassThrough != isPassThrough()) {
                    SoundTouchNative.nativeClear(handle)
                }
                SoundTouchNative.nativeSetPitchSemitones(handle, clamped)
            }
        }

    @Volatile
    var tempo: Float = 1.0f
        @Synchronized set(value) {
            // Tempo is kept within 0.1x to 4.0x. Values outside that range are clamped, as with
            // pitch.
            val clamped = value.coerceIn(0.1f, 4.0f)
            if (clamped == field) return
            val wasPassThrough = isPassThrough()
            field = clamped
            if (handle != 0L) {
                if (wasPassThrough != isPassThrough()) {
                    SoundTouchNative.nativeClear(handle)
                }
                SoundTouchNative.nativeSetTempo(handle, clamped)
            }
        }

    private var handle: Long = 0L
    private var bytesPerFrame: Int = 0
    private var channelCount: Int = 0

    /**
     * Exact float comparison: only exactly 0 semitones and exactly 1.0 tempo count as identity.
     */
    private fun isPassThrough(): Boolean = pitchSemitones == 0f && tempo == 1.0f

    @Synchronized
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // bytesPerFrame below assumes 2 bytes per sample, so any other encoding is refused.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        // A reconfigure keeps the existing engine and drops its buffered samples.
        if (handle == 0L) {
            handle = SoundTouchNative.nativeCreate()
        } else {
            SoundTouchNative.nativeClear(handle)
        }
        channelCount = inputAudioFormat.channelCount
        // For example, stereo gives 2 × 2 = 4 bytes per frame.
        bytesPerFrame = channelCount * 2
        SoundTouchNative.nativeSetSampleRate(handle, inputAudioFormat.sampleRate)
        SoundTouchNative.nativeSetChannels(handle, channelCount)
        SoundTouchNative.nativeSetPitchSemitones(handle, pitchSemitones)
        SoundTouchNative.nativeSetTempo(handle, tempo)
        return inputAudioFormat
    }

    /**
     * Stays active in pass-through, so crossing identity needs no reconfigure.
     */
    override fun isActive(): Boolean = handle != 0L

    @Synchronized
    override fun queueInput(inputBuffer: ByteBuffer) {
        val h = handle
        if (h == 0L) return
        if (isPassThrough()) {
            val remaining = inputBuffer.remaining()
            if (remaining <= 0) return
            val out = replaceOutputBuffer(remaining).order(ByteOrder.nativeOrder())
            out.put(inputBuffer)
            out.flip()
            return
        }
        val remainingBytes = inputBuffer.remaining()
        // A trailing partial frame stays unconsumed in inputBuffer. For example, 10 bytes of
        // stereo gives 2 frames and leaves 2 bytes.
        val frames = remainingBytes / bytesPerFrame
        if (frames > 0) {
            // The native side reads the buffer by address, which needs a direct buffer.
            require(inputBuffer.isDirect) { "Expected direct ByteBuffer from Media3 pipeline" }
            SoundTouchNative.nativePutSamples(h, inputBuffer, frames)
            // The native call does not move the position, so consumed bytes are skipped here.
            inputBuffer.position(inputBuffer.position() + frames * bytesPerFrame)
        }
        drainOutput()
    }

    @Synchronized
    override fun onQueueEndOfStream() {
        val h = handle
        if (h == 0L) return
        SoundTouchNative.nativeFlush(h)
        drainOutput()
    }

    private fun drainOutput() {
        val h = handle
        val available = SoundTouchNative.nativeNumAvailableSamples(h)
        if (available <= 0) return
        // The available count is in frames, so it is scaled to bytes.
        val out = replaceOutputBuffer(available * bytesPerFrame).order(ByteOrder.nativeOrder())
        val received = SoundTouchNative.nativeReceiveSamples(h, out, available)
        // The received count may be less than available, so the limit follows what was actually
        // written.
        out.position(received * bytesPerFrame)
        out.flip()
    }

    @Synchronized
    override fun onFlush() {
        if (handle != 0L) SoundTouchNative.nativeClear(handle)
    }

    @Synchronized
    override fun onReset() {
        if (handle != 0L) {
            // Zeroing makes isActive false, and the next onConfigure creates a fresh engine.
            SoundTouchNative.nativeDestroy(handle)
            handle = 0L
        }
    }
}
