/*
 * Holds a push count and the song ids to pull, tagged "plan".
 */
package com.evrario.pitchplay.data.sync

data class PlanMessage(val pushCount: Int, val pullSongIds: List<String>) : SyncMessage("plan")
