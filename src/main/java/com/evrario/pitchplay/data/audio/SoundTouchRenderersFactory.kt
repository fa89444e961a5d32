package com.evrario.pitchplay.data.audio

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Renderers factory whose audio sink routes through [SoundTouchAudioProcessor] and turns off
 * the framework's audio track playback params so they don't conflict with our processor.
 */
@UnstableApi
class SoundTouchRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    /**
     * Exposed so callers set pitch and tempo on the same instance the sink uses.
     */
    val soundTouchProcessor: SoundTouchAudioProcessor = SoundTouchAudioProcessor()

    /**
     * Both flags are ignored. The processor accepts only 16-bit PCM, and speed goes through the
     * chain.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setAudioProcessorChain(SoundTouchAudioProcessorChain(soundTouchProcessor))
        .setEnableAudioTrackPlaybackParams(false)
        .build()
}
