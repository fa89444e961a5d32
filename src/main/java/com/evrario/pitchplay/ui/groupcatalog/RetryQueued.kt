/*
 * Suspends while the repository's retryQueued runs, and takes no UI state.
 */
package com.evrario.pitchplay.ui.groupcatalog

import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

private suspend fun retryQueued(repository: GroupCatalogRepository) {
    repository.retryQueued()
}
