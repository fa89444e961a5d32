package com.evrario.pitchplay.data.audio

import androidx.media3.common.PlaybackParameters
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Wraps [SoundTouchAudioProcessor] so both Media3 playback parameters and the app's internal
 * pitch/tempo controls drive the same SoundTouch stage in the sink's audio pipeline. Pitch is
 * always controlled by SoundTouch — [applyPlaybackParameters] forces pitch to 1.0 so the framework
 * does not attempt a resample-only pitch shift that would conflict with SoundTouch.
 */
class SoundTouchAudioProcessorChain(
    private val soundTouch: SoundTouchAudioProcessor,
) : DefaultAudioSink.AudioProcessorChain {
    @Volatile
    private var tempo: Float = 1.0f

    override fun getAudioProcessors(): Array<AudioProcessor> = arrayOf(soundTouch)

    override fun applyPlaybackParameters(playbackParameters: PlaybackParameters): PlaybackParameters {
        // Cached for getMediaDuration, which has no access to the parameters.
        tempo = playbackParameters.speed
        soundTouch.tempo = playbackParameters.speed
        // Pitch is intentionally 1.0f so the framework never touches pitch — SoundTouch owns it.
        // Skip silence is unsupported; we always report false for it.
        return PlaybackParameters(playbackParameters.speed, 1.0f)
    }

    /**
     * Media time is playout time × tempo. For example, 1000 µs played at 1.5x covers 1500 µs of
     * media.
     */
    override fun getMediaDuration(playoutDuration: Long): Long =
        Math.round(playoutDuration.toDouble() * tempo)

    /**
     * Skip silence stays off whatever is requested.
     */
    override fun applySkipSilenceEnabled(skipSilenceEnabled: Boolean): Boolean = false

    override fun getSkippedOutputFrameCount(): Long = 0L
}
