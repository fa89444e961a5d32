/*
 * Delegates a group refresh to the repository, suspending until it returns.
 */
package com.evrario.pitchplay.ui.groupcatalog

import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

internal suspend fun refreshGroups(repository: GroupCatalogRepository) {
    repository.refreshGroups()
}
