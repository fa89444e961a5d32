/*
 * Stateless checks for retrying background results and classifying queue state strings.
 */
package com.evrario.pitchplay.data.groupcatalog

object GroupQueuePolicy {
    /**
     * Only RETRY retries, and only while attempts is 0, 1 or 2.
     */
    fun shouldRetry(result: GroupCatalogRepository.BackgroundResult, attempts: Int): Boolean =
        result == GroupCatalogRepository.BackgroundResult.RETRY && attempts < 3

    fun confirmed(state: String): Boolean =
        state in setOf("pending", "sending", "deferred", "auth_required")

    fun fresh(state: String): Boolean =
        state in setOf("pending", "sending")
}
