package com.evrario.pitchplay.data.download

/**
 * With 3 successes and 1 failure, successRate is 4/6 ≈ 0.67.
 */
data class ProfileStats(
    val profileId: String,
    val successCount: Int = 0,
    val failCount: Int = 0,
    val lastUsedAt: Long = 0L
) {
    /**
     * Success rate with a +1/+1 prior. New profiles start at 0.5.
     */
    val successRate: Float
        get() = (successCount + 1f) / (successCount + failCount + 2f)
}
