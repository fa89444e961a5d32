/*
 * Labels one catalog change for display: a recorded decision of used, ignored or later wins;
 * otherwise the change reads Edited when an applied change hits the same song and target, else
 * New.
 */
package com.evrario.pitchplay.data.groupcatalog

import com.google.gson.JsonObject

/** Status labels displayed next to one catalog change. */
object CatalogIndicators {
    fun change(
        id: String,
        changes: JsonObject,
        decisions: Map<String, String>,
        applied: Set<String> = decisions.filterValues { it == "used" }.keys,
    ): String {
        when (decisions[id]) {
            "used" -> return "Used"
            "ignored" -> return "Ignored"
            "later" -> return "Later"
        }
        // A change id with no decision and no entry in changes reads Unavailable.
        val change = changes.getAsJsonObject(id) ?: return "Unavailable"
        val target = change.getAsJsonObject("target")
        val edited = applied.any { otherId ->
            val other = changes.getAsJsonObject(otherId) ?: return@any false
            other["songId"] == change["songId"] &&
                targetKey(other.getAsJsonObject("target")) == targetKey(target)
        }
        return if (edited) "Edited" else "New"
    }

    /**
     * All lyric changes share one key, markers are keyed by id and other song changes by field.
     */
    private fun targetKey(target: JsonObject) =
        when (target["entity"].asString) {
            "lyrics" -> "song:lyrics"
            "marker" -> "marker:${target["id"].asString}"
            else -> "song:${target["field"].asString}"
        }
}
