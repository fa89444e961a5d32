package com.evrario.pitchplay.data.audio.metronome

import android.content.Context
import com.evrario.pitchplay.R
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Loads the two click sounds from `res/raw/` once and caches the decoded 16-bit PCM,
 * so they are not re-decoded on every engine start.
 */
object ClickSamples {

    data class Samples(
        /** First-of-measure beat. */
        val accent: ShortArray,
        /** All other beats. */
        val click: ShortArray,
    ) {
        /**
         * The generated equals would compare array references, so contents are compared instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Samples) return false
            return accent.contentEquals(other.accent) && click.contentEquals(other.click)
        }

        override fun hashCode(): Int {
            var result = accent.contentHashCode()
            result = 31 * result + click.contentHashCode()
            return result
        }
    }

    @Volatile
    private var cache: Samples? = null

    fun load(context: Context): Samples {
        // Double-checked read. @Volatile lets this unlocked read see a fully built Samples.
        cache?.let { return it }
        synchronized(this) {
            cache?.let { return it }
            // The application context keeps the cached object from holding an Activity.
            val app = context.applicationContext
            val accent = decodeRawWav(app, R.raw.metronome_accent)
            val click = decodeRawWav(app, R.raw.metronome_click)
            val samples = Samples(accent = accent, click = click)
            cache = samples
            return samples
        }
    }

    /**
     * Parses a 16-bit PCM WAV resource and returns the sample data as a ShortArray.
     *
     * Walks the RIFF chunk list (rather than assuming a fixed 44-byte header), so the
     * decoder is tolerant of extra chunks such as `LIST` between `fmt ` and `data`.
     * The channel count and sample rate in the header are not checked.
     */
    private fun decodeRawWav(context: Context, resId: Int): ShortArray {
        context.resources.openRawResource(resId).use { stream ->
            val bytes = stream.readBytes()
            // 44 bytes is the smallest canonical RIFF/WAVE header.
            require(bytes.size >= 44) { "WAV too small: ${bytes.size} bytes" }
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

            require(buf.readTag() == "RIFF") { "Not a RIFF file" }
            // The RIFF size is ignored, and the loop is bounded by the actual byte count.
            buf.int // chunk size
            require(buf.readTag() == "WAVE") { "Not a WAVE file" }

            var dataOffset = -1
            var dataSize = 0
            var bitsPerSample = 16

            while (buf.remaining() >= 8) {
                val id = buf.readTag()
                val size = buf.int
                // Odd-sized chunks carry one pad byte, which the default branch skips.
                when (id) {
                    "fmt " -> {
                        val pos = buf.position()
                        buf.short // audio format
                        buf.short // channels
                        buf.int // sample rate
                        buf.int // byte rate
                        buf.short // block align
                        // Only the bit depth is kept, checked after the loop.
                        bitsPerSample = buf.short.toInt()
                        // Skip any extra fmt bytes (extension fields).
                        buf.position(pos + size)
                    }
                    "data" -> {
                        dataOffset = buf.position()
                        dataSize = size
                        buf.position(buf.position() + size)
                    }
                    else -> buf.position(buf.position() + size + (size and 1))
                }
                // Stops at the first data chunk, and any chunks after it are ignored.
                if (dataOffset >= 0) break
            }

            require(dataOffset >= 0) { "No data chunk in WAV" }
            require(bitsPerSample == 16) { "Unsupported bit depth: $bitsPerSample" }
            // An odd trailing byte is dropped. For example, a dataSize of 1001 gives 500 samples.
            val shorts = ShortArray(dataSize / 2)
            // Throws if the declared data size runs past the end of the file.
            ByteBuffer.wrap(bytes, dataOffset, dataSize)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(shorts)
            return shorts
        }
    }

    private fun ByteBuffer.readTag(): String =
        ByteArray(4).also { get(it) }.toString(Charsets.US_ASCII)

    /** Drops the cached samples so the next [load] decodes them again. */
    fun clearCache() {
        // A load already past its null check may still return the old instance.
        cache = null
    }
}
