package com.evrario.pitchplay.data.repo

/**
 * lastPlayedAt never moves backwards, so an older timestamp only raises playCount.
 */
suspend fun SongRepository.recordPlayback(at: Long, id: String) {
    require(at >= 0)
    val song = songDao.getById(id) ?: return
    check(song.playCount < Int.MAX_VALUE) { "Playback count limit reached" }
    val updated = song.copy(
        lastPlayedAt = maxOf(song.lastPlayedAt ?: 0L, at),
        playCount = song.playCount + 1,
    )
    songDao.upsert(updated)
    syncCapture?.recordPlayback(id, at)
}
