/*
 * Suspending checks for removing media by song IDs and canonical paths; unlink wraps a boolean
 * action.
 */
package com.evrario.pitchplay.data.cloudmedia

interface MediaRemovalPlaybackGuard {
    suspend fun check(songIds: Set<String>, canonicalPaths: Set<String>)
    suspend fun unlink(songIds: Set<String>, canonicalPaths: Set<String>, action: () -> Boolean): Boolean
}
