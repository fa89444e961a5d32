package com.evrario.pitchplay.data.groupcatalog

import com.google.gson.JsonObject

/** Sends one group catalog request: GET when body is null, else POST. */
fun interface GroupCatalogTransport {
    fun request(path: String, token: String, generation: String?, body: JsonObject?): JsonObject
}
