/*
 * Sync message of type version_mismatch carrying an action, which defaults to proceed, and an
 * optional reason string.
 */
package com.evrario.pitchplay.data.sync

data class VersionMismatchMessage(
    val action: String = ACTION_PROCEED,
    val reason: String = "",
) : SyncMessage("version_mismatch") {
    companion object {
        const val ACTION_PROCEED = "proceed"

        const val ACTION_INITIATOR_SENDS = "initiator_sends"

        const val ACTION_RESPONDER_SENDS = "responder_sends"
    }
}
