/*
 * Sends the active group's per-key adoption decisions to the client as an adoption preview and
 * saves the reply, minus its generation, under action adopt.
 */
package com.evrario.pitchplay.data.groupcatalog

import com.google.gson.JsonObject

internal suspend fun GroupCatalogRepository.previewAdoptionBlock(decisions: Map<String, String>, songId: String?) {
    // Throws unless at least one decision exists and every value is used, ignored or later.
    require(decisions.isNotEmpty() && decisions.values.all { it in setOf("used", "ignored", "later") })
    val group = checkNotNull(state.value.active)
    val body = JsonObject().apply {
        addProperty("songId", songId)
        add("catalogRevision", state.value.catalog["revision"].deepCopy())
        add("decisions", JsonObject().apply { decisions.forEach { (key, value) -> addProperty(key, value) } })
    }
    savePreview("adopt", client.group(owner(), group, "adoption-preview", generation(), body).also { it.remove("generation") })
}
