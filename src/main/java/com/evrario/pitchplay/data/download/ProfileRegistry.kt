/*
 * Keeps per-profile success and failure counts in app-private shared preferences as one JSON map
 * keyed by profile id, and ranks the default client profiles by those counts. Recording a result
 * is a read-modify-write of the whole map: the stored JSON is decoded, one entry is created or
 * updated, and the full map is re-encoded and saved. Ranking and snapshot calls decode the stored
 * JSON again on every call, so absent or unreadable data falls back to an empty map and the
 * default profile order.
 */
package com.evrario.pitchplay.data.download

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ProfileRegistry {
    private const val PREFS_NAME = "yt_download_profiles"
    private const val KEY_PROFILE_STATS = "yt_profile_stats"
    /**
     * Rank given to a profile with no stored entry; it equals the rate ProfileStats computes for
     * zero successes and zero failures, (0+1)/(0+0+2), so unseen and freshly created profiles tie
     * on rate.
     */
    private const val DEFAULT_RATE = 0.5f

    private val gson = Gson()

    /**
     * Returns all profiles sorted by success rate (descending). Ties are broken
     * by most recent use, then by the default profile order.
     */
    fun getOrderedProfiles(context: Context): List<ClientProfile> {
        val stats = readStats(context)
        return sortProfilesByStats(ClientProfiles.defaults, stats)
    }

    /**
     * Returns (profile, stats) pairs in ranked order. Profiles without
     * recorded stats get empty stats.
     */
    fun getRankedSnapshots(context: Context): List<ProfileSnapshot> {
        val stats = readStats(context)
        return sortProfilesByStats(ClientProfiles.defaults, stats).map { profile ->
            ProfileSnapshot(profile, stats[profile.id] ?: ProfileStats(profile.id))
        }
    }

    /**
     * Pairs a profile with its stats, or with zeroed stats when none are stored, so callers can
     * display the counts behind each rank.
     */
    data class ProfileSnapshot(val profile: ClientProfile, val stats: ProfileStats)

    /**
     * Stamping the use time matters for ranking: among profiles with equal rates, the most
     * recently used one sorts first.
     */
    fun recordSuccess(context: Context, profileId: String) {
        mutateStats(context, profileId) { current ->
            current.copy(
                successCount = current.successCount + 1,
                lastUsedAt = System.currentTimeMillis()
            )
        }
    }

    fun recordFailure(context: Context, profileId: String) {
        mutateStats(context, profileId) { current ->
            current.copy(
                failCount = current.failCount + 1,
                lastUsedAt = System.currentTimeMillis()
            )
        }
    }

    fun clearStats(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PROFILE_STATS)
            .apply()
    }

    /**
     * Pure sort: success rate descending, then last use descending, then the
     * profile's position in [profiles].
     */
    internal fun sortProfilesByStats(
        profiles: List<ClientProfile>,
        stats: Map<String, ProfileStats>
    ): List<ClientProfile> {
        // Maps each id to its list position for the final tie-break. Example: a profile with 2
        // successes and 0 failures rates 3/4 = 0.75, an unseen one rates 0.5, and one with 0
        // successes and 1 failure rates 1/3, so they sort in that order whatever their list
        // positions.
        val defaultOrder = profiles.mapIndexed { index, p -> p.id to index }.toMap()
        return profiles.sortedWith(
            compareByDescending<ClientProfile> { stats[it.id]?.successRate ?: DEFAULT_RATE }
                .thenByDescending { stats[it.id]?.lastUsedAt ?: 0L }
                .thenBy { defaultOrder[it.id] ?: Int.MAX_VALUE }
        )
    }

    internal fun encodeStats(stats: Map<String, ProfileStats>): String = gson.toJson(stats)

    internal fun decodeStats(raw: String?): Map<String, ProfileStats> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Any Gson parse error yields an empty map, so corrupt stored data resets the ranking to
        // the default order instead of throwing.
        return runCatching {
            val stats = gson.fromJson<Map<String, ProfileStats>>(
                raw,
                object : TypeToken<Map<String, ProfileStats>>() {}.type
            )
            stats ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    private fun mutateStats(
        context: Context,
        profileId: String,
        update: (ProfileStats) -> ProfileStats
    ) {
        // Reads the whole map so the save writes every other profile's entry back unchanged; a
        // profile with no entry starts from zeroed stats.
        val current = readStats(context).toMutableMap()
        val existing = current[profileId] ?: ProfileStats(profileId)
        current[profileId] = update(existing)
        // apply() commits to the in-memory preferences at once and writes to disk in the
        // background, so the next readStats already sees the update.
        saveStats(context, current)
    }

    private fun readStats(context: Context): Map<String, ProfileStats> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return decodeStats(prefs.getString(KEY_PROFILE_STATS, null))
    }

    private fun saveStats(context: Context, stats: Map<String, ProfileStats>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROFILE_STATS, encodeStats(stats))
            .apply()
    }
}
