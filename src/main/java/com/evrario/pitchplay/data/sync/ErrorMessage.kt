/*
 * SyncMessage of type "error" that must carry a reason string.
 */
package com.evrario.pitchplay.data.sync

data class ErrorMessage(val reason: String) : SyncMessage(type = "error")
