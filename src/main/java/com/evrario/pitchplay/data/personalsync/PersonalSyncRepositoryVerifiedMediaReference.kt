package com.evrario.pitchplay.data.personalsync

import com.evrario.pitchplay.data.db.CloudSyncShadow

internal suspend fun PersonalSyncRepository.verifiedMediaReference(
    expectedOwner: String,
    expectedGeneration: String?,
    songId: String,
    role: String,
    reference: PersonalMediaReference
) {
    check(owner() == expectedOwner) { "Library owner changed" }
    val binding = checkNotNull(binding(expectedOwner))
    // A null expected generation skips this check.
    if (expectedGeneration != null) {
        check(binding.generation == expectedGeneration) {
            "Server recovery changed the upload generation"
        }
    }
    // Media may only be attached to a song that exists locally.
    check(db.songDao().getById(songId) != null)
    val gate = dao.shadow(binding.server, expectedOwner, binding.scope, "song", songId)
    check(gate?.syncEnabled == true) { "Enable this song before sharing media" }
    val tail = capture.before(setOf(songId))
    // The key is songId/role, so each role of a song has its own desired reference.
    dao.putShadow(
        CloudSyncShadow(
            binding.server,
            expectedOwner,
            binding.scope,
            "media_desired",
            "$songId/$role",
            reference.json().toString()
        )
    )
    capture.after(tail)
}
