package com.evrario.pitchplay.data.personalsync

import android.content.Context
import android.util.AtomicFile
import androidx.room.Room
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.cloud.AndroidCloudCredentialStore
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.File

/** One device of a test: its own database and credential store, wired as PitchPlayApp wires them. */
class SyncDevice(
    val db: PitchPlayDatabase,
    val accounts: CloudAccountRepository,
    val sync: PersonalSyncRepository = PersonalSyncRepository(db = db, accounts = accounts),
    val songs: SongRepository = SongRepository(db.songDao(), db.tagDao(), db.jumpPointDao(), db),
) {
    constructor(context: Context, name: String) : this(
        Room.databaseBuilder(context, PitchPlayDatabase::class.java, "$name.db").build(),
        CloudAccountRepository(
            AndroidCloudCredentialStore(context, AtomicFile(File(context.noBackupFilesDir, "$name-account.json"))),
        ),
    )

    /** The device that the running app is: PitchPlayApp's own database and repositories. */
    constructor(app: PitchPlayApp) : this(app.database, app.cloudAccountRepository, app.personalSyncRepository, app.songRepository)

    suspend fun addSong(id: String, title: String, order: Long = 0) = songs.upsert(
        Song(id = id, url = "https://www.youtube.com/watch?v=$id", title = title, artist = null, durationSec = 180,
            audioPath = "", addedAt = 1_000L + order, sortOrder = order),
    )

    suspend fun title(id: String) = db.songDao().getById(id)?.title

    /** Signs in and enrolls every local song, linking the ones the server has with the server's copy. */
    suspend fun enroll(username: String = "ada") {
        accounts.signIn(username, "secret", "Device")
        sync.prepareEnrollment()
        val preview = checkNotNull(sync.state.value.preview) { sync.state.value.message }
        sync.confirmEnrollment(
            preview.local.keys,
            preview.links.associate { it.id to PersonalSyncRepository.IdentityChoice(PersonalSyncRepository.ReviewMode.THEIRS, it.historicalCount) },
        )
    }

    fun close() = db.close()
}
