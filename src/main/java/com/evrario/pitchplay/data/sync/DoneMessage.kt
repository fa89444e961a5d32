/*
 * SyncMessage of type "done", whose optional summary defaults to an empty string.
 */
package com.evrario.pitchplay.data.sync

data class DoneMessage(val summary: String = "") : SyncMessage(type = "done")
