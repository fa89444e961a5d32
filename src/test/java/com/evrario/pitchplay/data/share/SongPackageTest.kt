/*
 * Covers sharing a song from the library: the share parts the exporter lists, the intent it builds
 * for a chosen set of parts, and the package file it writes. It also covers how the importer
 * rejects duplicates and malformed packages, and sharing the app itself as a zip. Files go into
 * cache subdirectories and are handed out as content URIs of the app's FileProvider, so the
 * provider's cached roots are cleared before each test.
 */
package com.evrario.pitchplay.data.share

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evrario.pitchplay.data.repo.Library
import com.evrario.pitchplay.data.repo.downloaded
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SongPackageTest {
    private val lib = Library()
    private val exporter = SongPackageExporter(lib.app)

    @After fun close() = lib.close()

    /** FileProvider keeps the roots of the first app it saw; each test has its own data dir. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun importer(): SongPackageImporter {
        // Test WorkManager is set up before the importer is made, since the importer is handed its
        // instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(lib.app)
        return SongPackageImporter(lib.app, lib.repo, WorkManager.getInstance(lib.app))
    }

    @Test
    fun sharesASongAsSelectablePartsAndAsAPackage() = runBlocking {
        // Five bytes of audio, which the audio part reports as 5 B.
        val audio = File(lib.app.filesDir, "audio/a.m4a").apply { parentFile!!.mkdirs(); writeText("audio") }
        // The slash in the title checks how file names are made safe.
        lib.repo.mergeDownloadedMedia(downloaded("a", title = "AC/DC", audioPath = audio.path))
        lib.repo.updateLyrics("a", "la la", "manual")
        lib.repo.updatePitch("a", 3)
        val song = lib.repo.getSong("a")!!

        val parts = exporter.buildShareParts(song, listOf("rock"))
        assertEquals(SharePartType.values().toList(), parts.map { it.type })
        // With audio, lyrics and a tag present, every part is available.
        assertEquals(List(5) { true }, parts.map { it.isAvailable })
        assertEquals("5 B", parts.single { it.type == SharePartType.AUDIO_FILE }.sizeLabel)

        // Title and artist go into EXTRA_TEXT, while audio and package become two stream URIs, so
        // the intent is SEND_MULTIPLE with a wildcard type.
        val intent = exporter.buildMultiShareIntent(song, listOf("rock"),
            setOf(SharePartType.TITLE_ARTIST, SharePartType.AUDIO_FILE, SharePartType.PITCHPLAY_PACKAGE),
            exporter.displayName(song))
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        assertEquals("*/*", intent.type)
        assertEquals("AC/DC — Artist a", intent.getStringExtra(Intent.EXTRA_TEXT))
        val uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The slash in AC/DC becomes an underscore in both file names, and spaces are
        // percent-encoded in the URIs.
        assertEquals(listOf(
            "content://com.evrario.pitchplay.fileprovider/song_packages/AC_DC%20-%20Artist%20a.m4a",
            "content://com.evrario.pitchplay.fileprovider/song_packages/AC_DC%20-%20Artist%20a.pitchplay.text",
        ), uris.map { it.toString() })

        // Reads back the package the share wrote to the cache and checks its fields.
        val pkg = JsonParser.parseString(File(lib.app.cacheDir, "song_packages/AC_DC - Artist a.pitchplay.text").readText()).asJsonObject
        assertEquals(1, pkg["format_version"].asInt)
        assertEquals("a", pkg["song"].asJsonObject["id"].asString)
        assertEquals(3, pkg["song"].asJsonObject["pitch_semitones"].asInt)
        assertEquals(listOf("rock"), pkg["song"].asJsonObject["tags"].asJsonArray.map { it.asString })
        assertEquals("la la", pkg["lyrics"].asJsonObject["text"].asString)
        assertEquals("manual", pkg["sources"].asJsonObject["lyrics_source"].asString)

        // The same package cannot be imported twice into the library that holds its song.
        val file = exporter.writeToFile(exporter.buildPackage(song, listOf("rock")), "again")
        assertEquals(ImportResult.Duplicate("AC/DC"), importer().import(Uri.fromFile(file)))
    }

    @Test
    fun shareOfTextPartsOnlySendsPlainText() = runBlocking {
        lib.repo.mergeDownloadedMedia(downloaded("a"))
        val song = lib.repo.getSong("a")!!
        val parts = exporter.buildShareParts(song, emptyList())
        // For a plain downloaded song, two of the five parts are reported unavailable.
        assertEquals(listOf(true, true, false, false, true), parts.map { it.isAvailable })
        val intent = exporter.buildMultiShareIntent(song, emptyList(),
            setOf(SharePartType.TITLE_ARTIST, SharePartType.VIDEO_URL, SharePartType.LYRICS), "x")
        // Only text parts were chosen, so the intent is a single plain-text SEND with no stream;
        // the song has no lyrics, so only title, artist and url appear.
        assertEquals(Intent.ACTION_SEND to "text/plain", intent.action to intent.type)
        assertEquals("Song a — Artist a\n${song.url}", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun importRefusesFilesThatAreNotSongPackages() = runBlocking {
        val dir = lib.app.cacheDir
        // Writes the text to a package file and imports it, with a fresh importer per call.
        fun import(text: String) = runBlocking {
            importer().import(Uri.fromFile(File(dir, "p.pitchplay.text").apply { writeText(text) }))
        }
        // Each malformed case maps to its own InvalidFormat message: bad JSON, an empty file
        // missing format_version, an unsupported version, and sources without youtube_url.
        assertEquals(ImportResult.InvalidFormat("Not a valid song package (JSON error)"), import("{song"))
        assertEquals(ImportResult.InvalidFormat("Missing format_version field"), import(""))
        assertEquals(ImportResult.InvalidFormat("Unknown format version 2"), import("""{"format_version":2}"""))
        assertEquals(ImportResult.InvalidFormat("Missing sources.youtube_url"),
            import("""{"format_version":1,"song":{"id":"a","title":"t"},"sources":{}}"""))
    }

    @Test
    fun sharesTheAppAsAZipBundle() = runBlocking {
        // The app's installed APK, whose bytes the zip must carry unchanged.
        val apk = File(lib.app.applicationInfo.sourceDir)
        val intent = ApkPackageExporter.createShareIntent(lib.app)
        assertEquals(Intent.ACTION_SEND to "application/zip", intent.action to intent.type)
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.evrario.pitchplay.fileprovider/apk_export/PitchPlay-2026-9-40.zip", uri.toString())
        // The zip holds exactly one entry, the base APK under a fixed name.
        ZipInputStream(File(lib.app.cacheDir, "apk_export/PitchPlay-2026-9-40.zip").inputStream()).use { zip ->
            assertEquals("PitchPlay-base.apk", zip.nextEntry!!.name)
            assertEquals(apk.readBytes().toList(), zip.readBytes().toList())
            assertNull(zip.nextEntry)
        }
    }
}
