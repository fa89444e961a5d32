/*
 * Forwards the member id held in Compose state to the repository's setMember with true.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

private suspend fun addMember(
    repository: GroupCatalogRepository,
    memberId: MutableState<String>,
) {
    repository.setMember(memberId.value, true)
}
