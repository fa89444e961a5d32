/*
 * Restores a downloaded update from a cache directory. Leftover partial files are deleted first.
 * Then ready.json and ready.apk are parsed and passed to the caller's verify callback, and both
 * files are deleted if anything fails.
 */
package com.evrario.pitchplay.data.update

import java.io.File

object UpdateCache {
    fun restore(
        directory: File,
        installedVersion: Long,
        verify: (UpdateRelease, File) -> Unit,
    ): UpdateRelease? {
        File(directory, "download.part").delete()
        File(directory, "ready.json.part").delete()
        val manifest = File(directory, "ready.json")
        val apk = File(directory, "ready.apk")
        val restored = try {
            // Caps the manifest at 256 KiB before reading it; a failed check throws and ends in
            // null.
            require(manifest.isFile && apk.isFile && manifest.length() <= 262_144L)
            UpdateRelease.parse(manifest.readText(), installedVersion)?.also {
                verify(it, apk)
            }
        } catch (e: Exception) {
            null
        }
        // A null from parse is handled like a failure and clears both files.
        if (restored == null) {
            manifest.delete()
            apk.delete()
        }
        return restored
    }
}
