/*
 * Reads slug and name from Compose state when called and passes them, slug first, to the
 * repository's createGroup.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

private suspend fun createGroup(
    repository: GroupCatalogRepository,
    slug: MutableState<String>,
    name: MutableState<String>,
) {
    repository.createGroup(slug.value, name.value)
}
