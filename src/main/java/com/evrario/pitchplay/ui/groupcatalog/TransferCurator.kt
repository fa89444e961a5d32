/*
 * Reads the member id from Compose state when called and passes it to the repository's
 * transferCurator.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

private suspend fun transferCurator(
    repository: GroupCatalogRepository,
    memberId: MutableState<String>,
) {
    repository.transferCurator(memberId.value)
}
