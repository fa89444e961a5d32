package com.evrario.pitchplay.data.personalsync

internal suspend fun PersonalSyncRepository.setSongEnabledBody(user: String, id: String, enabled: Boolean) {
        val b = binding(user) ?: error("Review enrollment first")
        val s = dao.shadow(b.server, user, b.scope, "song", id) ?: error("Song is not enrolled")
        dao.putShadow(s.copy(enabled = enabled))
        // Only enabling queues a draft; disabling just updates the stored shadow row.
        if (enabled) draft(b, id)
    }
