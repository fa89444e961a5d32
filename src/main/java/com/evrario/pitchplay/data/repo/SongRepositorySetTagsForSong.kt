package com.evrario.pitchplay.data.repo

suspend fun SongRepository.setTagsForSong(desiredRaw: List<String>, currentNames: List<String>, songId: String) {
    // Desired names are normalized, blank-free and deduplicated; current names are compared
    // exactly as given.
    val desired = desiredRaw.map { normalizeTag(it) }.filter { it.isNotBlank() }.toSet()
    val current = currentNames.toSet()
    (current - desired).forEach { name ->
        tagDao.getByName(name)?.let { tagDao.unlink(songId, it.id) }
    }
    (desired - current).forEach { name -> addTagRaw(songId, name) }
}
