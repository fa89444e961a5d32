/*
 * Forwards a preview confirmation to the repository, with no state or arguments of its own.
 */
package com.evrario.pitchplay.ui.groupcatalog

import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

class ConfirmPreview(
    private val repository: GroupCatalogRepository
) {
    suspend fun run() {
        repository.confirmPreview()
    }
}
