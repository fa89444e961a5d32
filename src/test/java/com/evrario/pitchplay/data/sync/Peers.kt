package com.evrario.pitchplay.data.sync

import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * A second instance of the app on this machine, as another device would run it: its own
 * PitchPlayApp with its own preferences (device id and name), database file, account, files and cache.
 */
class PeerApp(private val app: PitchPlayApp, name: String, private val root: File) : ContextWrapper(app) {
    private val files = File(root, "files").apply { mkdirs() }
    private val cache = File(root, "cache").apply { mkdirs() }
    private val noBackup = File(root, "no_backup").apply { mkdirs() }
    /** The peer's application, whose repositories PitchPlayApp itself wires on this peer's files. */
    val own = PitchPlayApp().also { peerApp ->
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", android.content.Context::class.java)
            .apply { isAccessible = true }.invoke(peerApp, this)
    }
    /** The APK this instance was installed from, when a test needs one. */
    var apk: File? = null

    override fun getFilesDir() = files
    override fun getCacheDir() = cache
    override fun getNoBackupFilesDir() = noBackup
    override fun getDatabasePath(name: String) = File(root, "databases/$name")
    override fun getApplicationContext() = own
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        app.getSharedPreferences("$name-${root.name}", mode)
    override fun getApplicationInfo(): ApplicationInfo =
        ApplicationInfo(app.applicationInfo).apply { apk?.let { sourceDir = it.path; splitSourceDirs = null } }

    /** PitchPlayDatabase.get keeps one database a process; this peer's is built aside from the app's. */
    val db: PitchPlayDatabase = PitchPlayDatabase::class.java.getDeclaredField("INSTANCE").let { field ->
        field.isAccessible = true
        synchronized(PitchPlayDatabase) {
            val shared = app.database
            field.set(null, null)
            try { own.database } finally { field.set(null, shared) }
        }
    }
    val songs get() = own.songRepository
    val sync get() = own.syncRepository

    init {
        AppPreferences.setDeviceNickname(this, name)
    }
}

/** Enters Available mode as the instance that owns [context]: its own device id and name. */
fun SyncRepository.enterAvailableModeAs(context: android.content.Context) {
    AppPreferences.init(context)
    enterAvailableMode()
}

/** Sets the build this installation reports (read when Available mode starts). */
fun PitchPlayApp.setVersion(code: Long, name: String) {
    shadowOf(packageManager).getInternalMutablePackageInfo(packageName).apply {
        longVersionCode = code
        versionName = name
    }
}

/** Runs the main looper until [done], as the UI thread would between frames. */
fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}

/** Adds a song with an audio file (and a video file) under [dir], its tags and jump points. */
fun SongRepository.add(
    dir: File, id: String, title: String, audio: String? = null, video: String? = null,
    tags: List<String> = emptyList(), jumps: List<Pair<Long, String>> = emptyList(),
) = runBlocking {
    val audioFile = audio?.let { File(File(dir, "audio").apply { mkdirs() }, "$id.m4a").apply { writeText(it) } }
    val videoFile = video?.let { File(File(dir, "video").apply { mkdirs() }, "$id.mp4").apply { writeText(it) } }
    upsert(Song(id = id, url = "https://example.org/$id", title = title, artist = "Artist", durationSec = 180,
        audioPath = audioFile?.path ?: "", videoPath = videoFile?.path, addedAt = 1_000L))
    setTagsForSong(id, tags, emptyList())
    setJumpPoints(id, jumps.map { (at, label) -> JumpPoint(songId = id, positionMs = at, label = label) })
}

/** A song as this library holds it: title, audio and video contents, tags and jump points. */
fun SongRepository.describe(id: String): List<Any?> = runBlocking {
    val song = getSong(id) ?: return@runBlocking listOf(null)
    listOf(
        song.title,
        song.audioPath.takeIf { it.isNotBlank() }?.let { File(it).readText() },
        song.videoPath?.let { File(it).readText() },
        getAllSongTagsMap()[id].orEmpty().sorted(),
        getJumpPoints(id).map { it.positionMs to it.label },
    )
}

/**
 * Runs the app as Android starts it: the content providers of the merged manifest (androidx.startup
 * initializes WorkManager there) are installed before PitchPlayApp.onCreate.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
