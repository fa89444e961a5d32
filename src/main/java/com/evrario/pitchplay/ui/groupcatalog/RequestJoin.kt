/*
 * Reads the group slug from Compose state when called and passes it to the repository's
 * requestJoin.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

private suspend fun requestJoin(
    repository: GroupCatalogRepository,
    slug: MutableState<String>,
) {
    repository.requestJoin(slug.value)
}
