/*
 * An open, possibly partial blob download with response metadata, closed by the caller.
 */
package com.evrario.pitchplay.data.cloudmedia

import java.io.InputStream

interface MediaDownload : AutoCloseable {
    val status: Int
    val length: Long
    val contentRange: String?
    val input: InputStream
}
