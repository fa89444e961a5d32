/*
 * Orders JSON string elements by the "label" text of the tag object each one names.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonElement
import com.google.gson.JsonObject

private class LabelComparator(private val tags: JsonObject) : Comparator<JsonElement> {
    /**
     * Each element must be a string key in tags whose object holds a string "label"; with a→"Zed",
     * b→"Ann", b sorts first.
     */
    override fun compare(o1: JsonElement, o2: JsonElement): Int = compareValues(
        this.tags.getAsJsonObject(o1.asString).get("label").asString,
        this.tags.getAsJsonObject(o2.asString).get("label").asString
    )
}
