/*
 * STAND-IN for youtubedl-android's FFmpeg add-on (com.yausername.ffmpeg.FFmpeg), with only the members
 * the app calls. The real add-on unpacks device binaries; this one only records that it was set up,
 * which the YoutubeDL stand-in requires before it extracts audio (-x).
 */
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {
    @Volatile
    internal var initialized = false

    @JvmStatic
    fun getInstance(): FFmpeg = this

    fun init(appContext: Context) {
        initialized = true
    }
}
