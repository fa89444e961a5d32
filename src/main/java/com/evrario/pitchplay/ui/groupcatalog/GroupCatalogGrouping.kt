package com.evrario.pitchplay.ui.groupcatalog

import com.google.gson.JsonElement
import kotlin.collections.Grouping
import kotlin.collections.Map.Entry

/** Group a map of JsonElement by their value as string. */
class GroupCatalogGrouping(
    private val source: Iterable<Entry<String, JsonElement>>,
) : Grouping<Entry<String, JsonElement>, String> {
    override fun sourceIterator() = source.iterator()

    /**
     * Keys come from asString, so string "1" and number 1 share a group; JSON objects throw.
     */
    override fun keyOf(element: Entry<String, JsonElement>) = element.value.asString
}
