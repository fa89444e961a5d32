/*
 * Tests CloudMediaRepository, which uploads a song's audio and video to the account's cloud
 * library and downloads them to devices that keep them offline, scheduling the work through
 * WorkManager under a saved transfer policy. The running app's repository, created by
 * PitchPlayApp, queues real work, which runWork releases through the WorkManager test driver.
 * Repositories from other() sit over separate SyncDevice libraries, queue nothing, and are driven
 * directly through runTransfers. Results are checked against transfer states, song rows, the
 * server's snapshot and SHA-256 references of the local files.
 */
package com.evrario.pitchplay.data.cloudmedia

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.cloud.CloudSession
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.personalsync.SyncDevice
import com.evrario.pitchplay.data.playback.PlaybackMediaRemovalGuard
import com.evrario.pitchplay.ui.cloudmedia.CloudMediaScreen
import com.google.gson.JsonObject
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppProcessStart::class])
class CloudMediaRepositoryTest {
    private val server = ReplacementServer.start()
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val context: Context = app
    /**
     * Every device made by other() is kept here so close can shut it after the test.
     */
    private val devices = mutableListOf<SyncDevice>()
    private val audio = mediaFile("blue-hour.m4a")
    private val video = mediaFile("blue-hour.mp4")
    private val work = WorkManager.getInstance(context)

    @get:Rule
    val compose = createComposeRule()

    /**
     * The test account and a Wi-Fi network are in place before any test body runs.
     */
    init {
        server.cloud.addAccount("ada", "secret")
        network(ConnectivityManager.TYPE_WIFI)
    }

    /** A device's library with its media repository, wired as PitchPlayApp wires them. */
    private inner class Device(val device: SyncDevice, val media: CloudMediaRepository) {
        /**
         * The device account's bound user id; enroll must run first, or the !! throws.
         */
        val owner get() = device.accounts.state.value.boundUserId!!

        /**
         * refreshStatus rebuilds the transfer map, then the entry is looked up by a key such as
         * "song1/audio/download"; the result is null when there is none.
         */
        suspend fun transfer(song: String, role: String, direction: String): MediaTransferState? {
            media.refreshStatus()
            return media.transfers.value["$song/$role/$direction"]
        }

        suspend fun song(id: String) = device.db.songDao().getById(id)!!
    }

    /** The running app: PitchPlayApp's repositories; its media repository, started by onCreate, runs the media work. */
    private fun running() = Device(SyncDevice(app), app.cloudMediaRepository)

    /** The running app's media repository built again, as the app started anew builds it. */
    private fun restarted() = CloudMediaRepository(app, app.database, app.cloudAccountRepository, app.personalSyncRepository, scheduleWork = false)

    /** Another device of ada's in this process: it queues no work, the test runs its media runs. */
    private fun other(
        name: String,
        transport: (CloudSession, String, () -> Unit) -> MediaTransport = { s, g, c -> HttpsMediaTransport(s.token, g, c) },
    ) = SyncDevice(context, name).also { devices += it }.let { device ->
        Device(device, CloudMediaRepository(
            context = context, db = device.db, accountRepository = device.accounts, personalSyncRepository = device.sync,
            transportFactory = transport, policyDirectory = File(context.noBackupFilesDir, name).apply { mkdirs() }, scheduleWork = false,
        ).apply { start() })
    }

    /** The phone: song1 with its audio and video (and song2 with audio), enrolled in ada's private library. */
    private suspend fun Device.phone(song2: Boolean = false) = apply {
        // Song rows are created first and then given local file paths. Enrollment comes last, so
        // the library joins the account with its media already attached.
        device.addSong("song1", "Blue Hour")
        device.db.songDao().upsert(song("song1").copy(audioPath = audio.path, videoPath = video.path))
        if (song2) {
            device.addSong("song2", "Red Sky", 1)
            device.db.songDao().upsert(song("song2").copy(audioPath = mediaFile("red-sky.m4a").path))
        }
        device.enroll()
    }

    /** Another device, a phone, keeps song1's audio and video on the server; then the tablet joins ada's library. */
    private suspend fun tablet(tablet: Device = running()): Device {
        // This phone uploads song1's audio and video in an automatic run and syncs, so the server
        // library holds their references before the tablet enrolls.
        other("phone").phone().apply {
            media.retain("song1", OfflineMedia.AUDIO_AND_VIDEO)
            media.runTransfers(owner, null, null, automatic = true)
            device.sync.syncNow()
        }
        return tablet.apply { device.enroll() }
    }

    private fun mediaFile(name: String) = File(context.filesDir, "media/$name").apply {
        parentFile!!.mkdirs()
        // The seed is the name's hashCode, so the same name always produces the same 150,000
        // bytes.
        writeBytes(Random(name.hashCode()).nextBytes(150_000))
    }

    private fun reference(file: File) = JsonObject().apply {
        // Lower-case hex SHA-256 and byte length, in the same shape as the media entries in the
        // server's song JSON, so the two compare directly.
        addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })
        addProperty("bytes", file.length())
    }

    private fun serverSong(id: String) = server.cloud.snapshot("ada").getAsJsonObject("songs").getAsJsonObject(id)

    /**
     * Makes the given connection type the active network with the internet capability; the tests
     * switch between Wi-Fi and mobile this way.
     */
    private fun network(type: Int) = context.getSystemService(ConnectivityManager::class.java)!!.let { connectivity ->
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    private fun unique(name: String) = work.getWorkInfosForUniqueWork(name).get()

    /** Lets the queued work of [name] run once (its network and delay met) and waits for the attempt to end. */
    private fun runWork(name: String): WorkInfo {
        // single throws unless exactly one unfinished item exists for the unique name.
        val queued = unique(name).single { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply {
            // Both constraints and the initial delay are marked as met, so the worker runs now
            // whatever the policy requires.
            setAllConstraintsMet(queued.id)
            setInitialDelayMet(queued.id)
        }
        // && binds tighter than ||: this waits until the work has finished, or is enqueued again
        // with a higher attempt count, which means one attempt ended in a retry.
        return eventually { work.getWorkInfoById(queued.id).get()!!.takeIf { it.state.isFinished || it.runAttemptCount > queued.runAttemptCount && it.state == WorkInfo.State.ENQUEUED }!! }
    }

    /** Runs [block] off the main thread while the main looper turns (playback checks run there). */
    private fun <T> withMainLooper(block: suspend () -> T): T = runBlocking {
        // The block runs on the IO dispatcher while this thread turns the main looper in
        // eventually, so main-thread work the block waits for can run.
        val result = async(Dispatchers.IO) { runCatching { block() } }
        eventually { check(result.isCompleted) }
        // Rethrows the block's own exception here, so callers can read its message.
        result.await().getOrThrow()
    }

    private fun <T> eventually(block: () -> T): T {
        // Retries every 20 ms, idling the main looper before each try. After 20 seconds the last
        // failure is thrown.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            try {
                return block()
            } catch (e: Throwable) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(20)
            }
        }
    }

    @After
    fun close() {
        devices.forEach { it.close() }
        PitchPlayDatabase.closeAndClear()
    }

    @Test
    fun transferPolicyPausesOrSchedulesAutomaticWorkOnTheAllowedNetwork() = runBlocking {
        val phone = running().phone()
        // The automatic work has the unique name "cloud-media-auto"; the default policy requires
        // an unmetered network.
        fun automatic() = unique("cloud-media-auto").single()
        eventually { assertEquals(NetworkType.UNMETERED, automatic().constraints.requiredNetworkType) }
        assertTrue(automatic().tags.containsAll(setOf("pp_cloud_media", "pp_cloud_media_auto")))
        phone.media.configure(paused = false, automatic = true, metered = true)
        // Allowing metered networks reschedules it to require any connected network.
        eventually { assertEquals(NetworkType.CONNECTED, automatic().constraints.requiredNetworkType) }
        phone.media.upload("song1", "audio")
        // A manual transfer's unique name is "cloud-media-<owner>-<song>-<role>".
        val manual = "cloud-media-${phone.owner}-song1-audio"
        phone.media.configure(paused = false, automatic = false, metered = true)
        // Turning automatic off cancels only the automatic work; the manual upload stays enqueued
        // until pause cancels it too.
        eventually { assertEquals(WorkInfo.State.CANCELLED, automatic().state) }
        assertEquals(WorkInfo.State.ENQUEUED, unique(manual).single().state)
        phone.media.configure(paused = true, automatic = false, metered = true)
        eventually { assertEquals(WorkInfo.State.CANCELLED, unique(manual).single().state) }
        // The policy is saved: the app started again reads it back.
        assertEquals(MediaPolicy(paused = true, automatic = false, metered = true), restarted().policy.value)
    }

    @Test
    fun anAutomaticRunUploadsWhatIsKeptOnTheServer() = runBlocking {
        // song2 has audio only, and here it is set to keep nothing on the server.
        val phone = running().phone(song2 = true)
        // With no choice made, a song keeps its audio and video on the server.
        assertEquals(OfflineMedia.AUDIO_AND_VIDEO, phone.media.retention("song1"))
        phone.media.retain("song2", OfflineMedia.METADATA_ONLY)
        // The immediate automatic run uploads, and the sync that follows carries the references to
        // the server song. song2's audio entry stays JSON null.
        runWork("cloud-media-immediate-${phone.owner}")
        phone.device.sync.syncNow()
        assertEquals(reference(audio), serverSong("song1")["audio"])
        assertEquals(reference(video), serverSong("song1")["video"])
        assertTrue(serverSong("song2")["audio"].isJsonNull)
    }

    @Test
    fun uploadNowIsVerifiedAndThePrivateLibraryRecordsItsReference() = runBlocking {
        val phone = running().phone()
        phone.media.upload("song1", "video")
        // A manual upload's state records the sha256 and byte count, which must equal the file's
        // own reference.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("cloud-media-${phone.owner}-song1-video").state)
        val uploaded = phone.transfer("song1", "video", "upload")!!
        assertEquals("uploaded", uploaded.status)
        assertEquals(reference(video), JsonObject().apply { addProperty("sha256", uploaded.sha256); addProperty("bytes", uploaded.bytes) })
        // The next sync carries the verified reference to the private library.
        phone.device.sync.syncNow()
        assertEquals(reference(video), serverSong("song1")["video"])
        // Uploading again when the server already holds the same bytes ends as "retained".
        phone.media.upload("song1", "video")
        runWork("cloud-media-${phone.owner}-song1-video")
        assertEquals("retained", phone.transfer("song1", "video", "upload")!!.status)
    }

    @Test
    fun keepOnThisDeviceDownloadsOnlyTheSelectedMedia() = runBlocking {
        val tablet = tablet()
        // With only audio selected, the immediate run downloads the audio and leaves videoPath
        // null.
        tablet.media.select("song1", OfflineMedia.AUDIO)
        runWork("cloud-media-immediate-${tablet.owner}")
        val song = tablet.song("song1")
        assertArrayEquals(audio.readBytes(), File(song.audioPath).readBytes())
        assertNull(song.videoPath)
        assertEquals("ready_offline", tablet.transfer("song1", "audio", "download")!!.status)
    }

    @Test
    fun downloadNowResumesWithRangeAfterAnInterruption() = runBlocking {
        // The first download breaks off after 70,000 bytes, as a dropped connection does.
        val downloads = mutableListOf<Pair<Long, Int>>()
        // Records the offset and HTTP status of each download. Only the first stream is wrapped,
        // and it throws after 70,000 bytes.
        val tablet = tablet(other("tablet") { session, generation, check ->
            val real = HttpsMediaTransport(session.token, generation, check)
            object : MediaTransport by real {
                override fun download(expected: MediaDigest, offset: Long): MediaDownload {
                    val download = real.download(expected, offset)
                    downloads += offset to download.status
                    if (downloads.size > 1) return download
                    return object : MediaDownload by download {
                        override val input = object : FilterInputStream(download.input) {
                            var left = 70_000
                            // Each read is capped at the remaining allowance: with 1,808 bytes
                            // left, a read of 8,192 returns at most 1,808, and the next read
                            // throws.
                            override fun read(b: ByteArray, off: Int, len: Int): Int {
                                if (left == 0) throw IOException("Connection reset")
                                return super.read(b, off, minOf(len, left)).also { if (it > 0) left -= it }
                            }
                        }
                    }
                }
            }
        })
        tablet.media.select("song1", OfflineMedia.AUDIO)
        // Download now: the broken run asks to be retried, and the retry finishes.
        assertTrue(tablet.media.runTransfers(tablet.owner, null, null, automatic = false))
        assertEquals("transfer_pending", tablet.transfer("song1", "audio", "download")!!.status)
        assertEquals("", tablet.song("song1").audioPath)
        assertFalse(tablet.media.runTransfers(tablet.owner, null, null, automatic = false))
        // The first request starts at 0 and gets 200; the retry starts at 70,000 and gets 206
        // Partial Content.
        assertEquals(listOf(0L to 200, 70_000L to 206), downloads)
        assertArrayEquals(audio.readBytes(), File(tablet.song("song1").audioPath).readBytes())
    }

    @Test
    fun removingTheLocalCopyIsRefusedWhilePlayingOrSelectedAndKeepsTheServerCopy() {
        val tablet = runBlocking { tablet() }
        runBlocking { tablet.media.select("song1", OfflineMedia.AUDIO) }
        runWork("cloud-media-immediate-${tablet.owner}")
        val file = File(runBlocking { tablet.song("song1") }.audioPath)
        // Removal runs through withMainLooper because its playback check runs on the main thread.
        // While audio is still selected, removal is refused first.
        val selected = runCatching { withMainLooper { tablet.media.removeDownload("song1", "audio") } }.exceptionOrNull()
        assertEquals("Change Keep on this device to stop requesting this download before removing it.", selected?.message)
        tablet.media.select("song1", OfflineMedia.METADATA_ONLY)
        val player = ExoPlayer.Builder(context).build()
        player.setMediaItem(MediaItem.Builder().setMediaId("song1").setUri(Uri.fromFile(file)).build())
        // The guard now sees a player whose media id is song1, so removal is refused as the
        // current playback selection and the file stays.
        PlaybackMediaRemovalGuard.attach(player)
        val playing = runCatching { withMainLooper { tablet.media.removeDownload("song1", "audio") } }.exceptionOrNull()
        assertEquals("This is the current playback selection. Select another song before removing its download.", playing?.message)
        assertTrue(file.isFile)
        PlaybackMediaRemovalGuard.detach(player)
        player.release()
        // Once the player is detached and released, removal deletes the file and clears the song's
        // audioPath.
        assertTrue(withMainLooper { tablet.media.removeDownload("song1", "audio") }.deleted)
        assertFalse(file.exists())
        assertEquals("", runBlocking { tablet.song("song1") }.audioPath)
        // The automatic run that follows has nothing to upload: the server holds the file.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("cloud-media-immediate-${tablet.owner}").state)
        assertEquals("retained", runBlocking { tablet.transfer("song1", "audio", "upload") }!!.status)
        // The server kept its copy: keeping audio on the device again brings it back.
        tablet.media.select("song1", OfflineMedia.AUDIO)
        runWork("cloud-media-immediate-${tablet.owner}")
        assertArrayEquals(audio.readBytes(), File(runBlocking { tablet.song("song1") }.audioPath).readBytes())
    }

    @Test
    fun manualTransfersIgnoreTheAutomaticSwitchWhileAutomaticRunsPausesAndMeteredNetworksStopThem() = runBlocking {
        val phone = running().phone()
        // Trace: with automatic off the automatic run pauses, but a manual run uploads. Paused
        // stops a manual run too. On mobile with metered off it pauses; with metered on it
        // uploads.
        phone.media.retain("song1", OfflineMedia.AUDIO)
        phone.media.configure(paused = false, automatic = false, metered = false)
        phone.media.runTransfers(phone.owner, null, null, automatic = true)
        assertEquals("paused", phone.transfer("song1", "audio", "upload")!!.status)
        phone.media.runTransfers(phone.owner, "song1", "audio", automatic = false)
        assertEquals("uploaded", phone.transfer("song1", "audio", "upload")!!.status)
        phone.media.configure(paused = true, automatic = false, metered = false)
        phone.media.runTransfers(phone.owner, "song1", "video", automatic = false)
        assertEquals("paused", phone.transfer("song1", "video", "upload")!!.status)
        phone.media.configure(paused = false, automatic = false, metered = false)
        network(ConnectivityManager.TYPE_MOBILE)
        phone.media.runTransfers(phone.owner, "song1", "video", automatic = false)
        assertEquals("paused", phone.transfer("song1", "video", "upload")!!.status)
        phone.media.configure(paused = false, automatic = false, metered = true)
        phone.media.runTransfers(phone.owner, "song1", "video", automatic = false)
        assertEquals("uploaded", phone.transfer("song1", "video", "upload")!!.status)
    }

    @Test
    fun downloadedBytesThatFailTheSha256AreNeitherAttachedNorKept() = runBlocking {
        val tablet = tablet()
        tablet.media.select("song1", OfflineMedia.AUDIO)
        // A partial download left behind whose bytes are not the song's: the rest comes by Range.
        val staging = File(context.filesDir, "cloud-media/${reference(audio)["sha256"].asString}.part")
        staging.parentFile!!.mkdirs()
        staging.writeBytes(ByteArray(1_000) { 7 })
        tablet.media.runTransfers(tablet.owner, null, null, automatic = false)
        // The failed bytes are not attached and the staging file is deleted; the next run
        // downloads from the start and attaches the verified copy.
        assertEquals("needs_review", tablet.transfer("song1", "audio", "download")!!.status)
        assertEquals("", tablet.song("song1").audioPath)
        assertFalse(staging.exists())
        // The next run starts over and attaches the verified bytes.
        tablet.media.runTransfers(tablet.owner, null, null, automatic = false)
        assertArrayEquals(audio.readBytes(), File(tablet.song("song1").audioPath).readBytes())
    }

    @Test
    fun theTransferStatusListIsRebuiltOnOpenAndOnChanges() {
        val phone = runBlocking { running().phone() }
        runBlocking { phone.media.upload("song1", "audio") }
        runWork("cloud-media-${phone.owner}-song1-audio")
        runBlocking { phone.device.sync.syncNow() }
        phone.media.select("song1", OfflineMedia.AUDIO)
        runWork("cloud-media-immediate-${phone.owner}")
        // The app opened again: its screen rebuilds the list from what the transfers stored.
        val reopened = Device(SyncDevice(app), restarted().apply { start() })
        compose.setContent { CloudMediaScreen(reopened.media, onBack = {}) }
        shows("Audio retention: retained on server")
        shows("Audio download: ready offline")
        // The file changed on disk: the next change of the library shows it must be fetched again.
        audio.setLastModified(audio.lastModified() - 60_000)
        runBlocking { reopened.device.songs.updateMetadata("song1", "Blue Hour (live)", null) }
        shows("Blue Hour (live)")
        shows("Audio download: download pending")
    }

    /**
     * Waits up to 20 seconds until at least one node shows exactly this text.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
