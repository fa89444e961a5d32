/*
 * Holds the verified release in a state flow; publish stores it, then runs the notification,
 * ignoring any exception it throws.
 */
package com.evrario.pitchplay.data.update

import kotlinx.coroutines.flow.MutableStateFlow

class UpdateReadyState {
    val release = MutableStateFlow<UpdateRelease?>(null)

    fun publish(verified: UpdateRelease, notification: () -> Unit) {
        release.value = verified
        runCatching(notification)
    }
}
