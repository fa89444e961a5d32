/*
 * Builds the song library the way the app does, on the app's shared database, for repository and
 * share tests. downloaded makes a song row whose url, title and artist all derive from its id.
 */
package com.evrario.pitchplay.data.repo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.devicecollection.DeviceCollectionRepository

/** The library wired as PitchPlayApp wires it, on the app's own database file. */
class Library {
    val app: Application = ApplicationProvider.getApplicationContext()
    val db: PitchPlayDatabase = PitchPlayDatabase.get(app)
    /**
     * Read through the owner lambda on every call, so a test can set it after construction.
     */
    var userId: String? = null
    val devices = DeviceCollectionRepository(db = db, owner = { userId })
    /**
     * New local songs are reported to the device collection, as in the app.
     */
    val repo = SongRepository(
        db.songDao(), db.tagDao(), db.jumpPointDao(), db,
        onLocalSongCreated = devices::localSongCreated,
    )

    /**
     * Closes and clears the shared database so the next test starts empty.
     */
    fun close() = PitchPlayDatabase.closeAndClear()
}

/** A song as the downloader produces it. */
fun downloaded(id: String, title: String = "Song $id", audioPath: String = "") = Song(
    id = id, url = "https://www.youtube.com/watch?v=$id", title = title, artist = "Artist $id",
    durationSec = 200, audioPath = audioPath, addedAt = 1_000L,
)
