/*
 * STAND-IN for youtubedl-android's YoutubeDLResponse: what one run of the YoutubeDL stand-in did.
 */
package com.yausername.youtubedl_android

class YoutubeDLResponse(val url: String, val exitCode: Int, val out: String)
