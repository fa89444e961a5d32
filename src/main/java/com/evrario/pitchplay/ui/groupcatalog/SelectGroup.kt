/*
 * Passes only the id of the given group to the repository's selectGroup.
 */
package com.evrario.pitchplay.ui.groupcatalog

import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

private suspend fun selectGroup(
    repository: GroupCatalogRepository,
    group: GroupCatalogRepository.Group,
) {
    repository.selectGroup(group.id)
}
