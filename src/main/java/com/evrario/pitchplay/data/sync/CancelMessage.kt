package com.evrario.pitchplay.data.sync

/** Either side can abort the session; [reason] explains why. */
data class CancelMessage(val reason: String = "") : SyncMessage("cancel")
