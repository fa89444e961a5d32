package com.evrario.pitchplay.data.personalsync

internal suspend fun PersonalSyncRepository.syncInBackgroundBody(
    user: String,
    guard: () -> Unit
) {
    // The guard is checked once before syncing starts, then handed on to sync.
    guard(); sync(user, guard)
}
