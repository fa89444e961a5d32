package com.evrario.pitchplay.data.personalsync

import com.evrario.pitchplay.data.db.Song
import java.io.File

internal suspend fun PersonalSyncRepository.attachDownloadedMedia(
    expectedOwner: String,
    expectedGeneration: String?,
    songId: String,
    role: String,
    ref: PersonalMediaReference,
    path: String
) {
    // Each check aborts if the owner, generation, song sync or server media changed since the
    // download began.
    check(owner() == expectedOwner) { "Library owner changed" }
    expectedGeneration?.let { oldGeneration ->
        val binding = binding(expectedOwner) ?: error("Required value was null.")
        check(binding.generation == oldGeneration) { "Server generation changed" }
        val shadow = dao.shadow(binding.server, expectedOwner, binding.scope, "song", songId)
        check(shadow?.syncEnabled == true) { "Song sync is paused" }
    }
    check(serverMediaReferences(songId)[role] == ref) {
        "The server media changed; download its current version"
    }
    val file = File(path)
    // The file must exist with exactly the byte count the reference declares.
    require(file.isFile && file.length() == ref.bytes)
    val song: Song = db.songDao().getById(songId) ?: error("Required value was null.")
    db.songDao().upsert(
        if (role == "audio") {
            song.copy(audioPath = path)
        } else {
            song.copy(videoPath = path)
        }
    )
}
