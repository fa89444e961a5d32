/*
 * Accepts one join request by passing the item's "id" string and true to decideJoin.
 */
package com.evrario.pitchplay.ui.groupcatalog

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

class AcceptJoin(
    private val repository: GroupCatalogRepository,
    private val item: JsonObject
) {
    suspend fun run() {
        // Gson's get returns null when "id" is missing, so asString then throws.
        repository.decideJoin(item.get("id").asString, true)
    }
}
