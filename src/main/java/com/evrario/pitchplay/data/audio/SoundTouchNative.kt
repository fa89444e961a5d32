/*
 * Declares JNI entry points for the native SoundTouch engine. nativeCreate returns a handle that
 * the other calls except nativeVersion take; SoundTouchAudioProcessor creates it in onConfigure
 * and destroys it in onReset.
 */
package com.evrario.pitchplay.data.audio

import java.nio.ByteBuffer

object SoundTouchNative {
    init {
        // Runs on first use of this object, so the library is loaded before any external call.
        System.loadLibrary("soundtouch")
    }

    external fun nativeCreate(): Long
    external fun nativeDestroy(handle: Long)
    external fun nativeSetPitchSemitones(handle: Long, semitones: Float)
    external fun nativeSetTempo(handle: Long, tempo: Float)
    external fun nativeSetSampleRate(handle: Long, sampleRate: Int)
    external fun nativeSetChannels(handle: Long, channels: Int)
    external fun nativeClear(handle: Long)
    external fun nativeFlush(handle: Long)
    external fun nativePutSamples(handle: Long, directBuffer: ByteBuffer, numFrames: Int)
    external fun nativeReceiveSamples(handle: Long, directBuffer: ByteBuffer, maxFrames: Int): Int
    external fun nativeNumAvailableSamples(handle: Long): Int
    external fun nativeNumUnprocessedSamples(handle: Long): Int
    external fun nativeVersion(): String
}
