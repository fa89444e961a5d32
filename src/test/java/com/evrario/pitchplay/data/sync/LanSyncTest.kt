/*
 * Runs LAN sync between two app instances over loopback. Device A ("Phone A") is the test's own
 * PitchPlayApp, and device B ("Tablet B") is a PeerApp with its own preferences, database, files
 * and cache in a temporary folder. Each test seeds both libraries with SongRepository.add and puts
 * both sides in Available mode. A then picks B, and B approves. Because the sessions run off the
 * test thread, every step is reached by polling session states with await, which idles the main
 * looper for up to 15 seconds. Results are read back through SongRepository.describe, session
 * summaries and files on disk.
 */
package com.evrario.pitchplay.data.sync

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.IdentityChoice
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository.ReviewMode
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.stubs.LoopbackNsdManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.ReplacementServer

/** The LAN sync jobs between this app and a second instance of it, over loopback. */
@RunWith(AppTestRunner::class)
@Config(shadows = [LoopbackNsdManager::class])
class LanSyncTest {
    /**
     * Gives B a fresh root for each test, so its files, cache and databases/ folder never mix with
     * A's.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: PitchPlayApp = ApplicationProvider.getApplicationContext()
    /**
     * Both repositories are read through getters on every use; b needs peer, which exists only
     * after setUp.
     */
    private val a get() = app.syncRepository
    /**
     * Built in setUp because the TemporaryFolder rule must have run before newFolder can be
     * called.
     */
    private lateinit var peer: PeerApp
    private val b get() = peer.sync

    @Before fun setUp() {
        // B's nickname is written by PeerApp's init into preference files suffixed with its folder
        // name ("peer-b"), so this one stays A's.
        AppPreferences.setDeviceNickname(app, "Phone A")
        peer = PeerApp(app, "Tablet B", tmp.newFolder("peer-b"))
    }

    @After fun tearDown() {
        // Both sessions are cancelled before any database is closed.
        a.cancelSession()
        b.cancelSession()
        // B's database was built outside PitchPlayDatabase's shared INSTANCE slot, so
        // closeAndClear does not reach it and it is closed here.
        peer.db.close()
        PitchPlayDatabase.closeAndClear()
    }

    private fun bothAvailable() {
        // enterAvailableModeAs re-initialises AppPreferences with the given context, so call order
        // decides which identity is current; A goes last and stays current for the rest of the
        // test.
        b.enterAvailableModeAs(peer)
        a.enterAvailableModeAs(app)
        await("A to list B") { a.discoveredDevices.value.isNotEmpty() }
    }

    /** A starts a sync with B, and B's user allows it. */
    private fun syncAllowed() {
        // single() fails unless discovery found exactly one device, so B must be the only one
        // advertising.
        a.syncWith(a.discoveredDevices.value.single())
        // approveSync is called only after B shows the prompt for A's request.
        await("B's approval prompt") { b.sessionState.value is SyncSessionState.ResponderApprovalPending }
        b.approveSync()
    }

    /**
     * One poll checks both sides, so the test moves on only once both sessions have finished.
     */
    private fun awaitBothDone() = await("both done") {
        a.sessionState.value is SyncSessionState.InitiatorDone && b.sessionState.value is SyncSessionState.ResponderDone
    }

    @Test
    fun becomesAvailableAndListsTheOtherDevice() {
        bothAvailable()
        val listed = a.discoveredDevices.value.single()
        // LoopbackNsdManager resolves B's service to the loopback host.
        assertEquals("Tablet B" to "127.0.0.1", listed.name to listed.host)
        assertEquals(SyncSessionState.Available(listOf(listed)), a.sessionState.value)
        await("B to list A") { b.discoveredDevices.value.map { it.name } == listOf("Phone A") }
        // A discovery stopped and started again on the same client lists the devices again.
        val client = SyncClient(app)
        // A standalone client under A's device id checks that stopping and restarting discovery on
        // the same instance lists B again.
        client.startDiscovery(AppPreferences.deviceId)
        await("the client to list B") { client.devices.value.isNotEmpty() }
        client.stopDiscovery()
        client.startDiscovery(AppPreferences.deviceId)
        await("the restarted client to list B") { client.devices.value.map { it.name } == listOf("Tablet B") }
        client.stopDiscovery()
        // A device that leaves the Sync screen disappears from the list.
        b.cancelSession()
        await("B to leave A's list") { a.discoveredDevices.value.isEmpty() }
    }

    @Test
    fun syncsBothWaysAfterTheConflictsAreResolved() {
        val dirA = app.filesDir; val dirB = peer.filesDir
        // a1 exists only on A and b1 only on B; b1 also has a video. s is on both with the same
        // audio but different titles, tags and jump points.
        app.songRepository.add(dirA, "a1", "Only on A", audio = "audio a1", tags = listOf("rock"), jumps = listOf(1_000L to "Intro"))
        app.songRepository.add(dirA, "s", "Shared (A)", audio = "audio s", jumps = listOf(5_000L to "Chorus"))
        peer.songs.add(dirB, "b1", "Only on B", audio = "audio b1", video = "video b1", tags = listOf("jazz"), jumps = listOf(2_000L to "Solo"))
        peer.songs.add(dirB, "s", "Shared (B)", audio = "audio s", tags = listOf("live"), jumps = listOf(6_000L to "Bridge"))
        bothAvailable()
        syncAllowed()

        await("A's conflicts") { a.sessionState.value is SyncSessionState.InitiatorResolvingConflicts }
        val conflict = (a.sessionState.value as SyncSessionState.InitiatorResolvingConflicts).conflicts.single()
        // s is the only conflict; A's copy of s has no tags and B's has "live".
        assertEquals(listOf("s", "Shared (A)", "Shared (B)", emptyList<String>(), listOf("live")),
            listOf(conflict.songId, conflict.localTitle, conflict.peerTitle, conflict.localTags, conflict.peerTags))
        // Pitch and lyrics match because add sets neither; title, tags and jump points differ.
        assertEquals(ConflictFields(metaDiffers = true, pitchDiffers = false, lyricsDiffers = false, tagsDiffers = true,
            jumpPointsDiffers = true), conflict.fields)
        // B's metadata wins, and the jump points become the union, so s keeps 5,000 ms "Chorus"
        // and gains 6,000 ms "Bridge", in position order.
        a.submitResolutions(listOf(SyncDecision("s", metaChoice = SyncChoice.KEEP_PEER, jumpPointsChoice = SyncChoice.MERGE_UNION)))
        awaitBothDone()

        val a1 = listOf("Only on A", "audio a1", null, listOf("rock"), listOf(1_000L to "Intro"))
        val b1 = listOf("Only on B", "audio b1", "video b1", listOf("jazz"), listOf(2_000L to "Solo"))
        val s = listOf("Shared (B)", "audio s", null, listOf("live"), listOf(5_000L to "Chorus", 6_000L to "Bridge"))
        // Both libraries must end identical. Each row follows describe's layout: title, audio
        // text, video text, sorted tags, jump points.
        for (library in listOf(app.songRepository, peer.songs)) {
            assertEquals(listOf(a1, b1, s), listOf("a1", "b1", "s").map { library.describe(it) })
        }
        assertEquals("1 song(s) received, 2 song(s) sent, 1 audio file(s) transferred, 1 video file(s) transferred",
            (a.sessionState.value as SyncSessionState.InitiatorDone).summary)
        // Each side records the other for the settings list.
        runBlocking {
            // Each side stores the other's nickname as a known sync device.
            assertEquals(listOf("Tablet B"), app.database.syncDeviceDao().getAll().map { it.nickname })
            assertEquals(listOf("Phone A"), peer.db.syncDeviceDao().getAll().map { it.nickname })
        }
    }

    @Test
    fun fillsInOnlyTheMissingMedia() {
        app.songRepository.add(app.filesDir, "m", "Same song", audio = "audio from A")
        // Song m has audio only on A and video only on B. After sync, both copies have both files.
        peer.songs.add(peer.filesDir, "m", "Same song", video = "video from B")
        // Song n has audio on both sides with different contents; each side keeps its own file, so
        // an existing file is not replaced.
        app.songRepository.add(app.filesDir, "n", "Both have it", audio = "A's take")
        peer.songs.add(peer.filesDir, "n", "Both have it", audio = "B's take")
        bothAvailable()
        syncAllowed()
        awaitBothDone()
        assertEquals(listOf("Same song", "audio from A", "video from B", emptyList<String>(), emptyList<Any>()),
            app.songRepository.describe("m"))
        assertEquals(app.songRepository.describe("m"), peer.songs.describe("m"))
        assertEquals("A's take", app.songRepository.describe("n")[1])
        assertEquals("B's take", peer.songs.describe("n")[1])
    }

    @Test
    fun takesTheNewerPeersAppThroughTheInstallPermissionGate() {
        // PeerApp.apk makes this 200,000-byte file B's ApplicationInfo.sourceDir, with no split
        // APKs.
        val apk = File(tmp.root, "base.apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        peer.apk = apk
        // Both instances share one package manager, and the version is read when Available mode
        // starts, so B advertises 41 and A then runs as 40.
        app.setVersion(41, "1.41")
        b.enterAvailableModeAs(peer)
        app.setVersion(40, "1.40")
        a.enterAvailableModeAs(app)
        await("A to list B") { a.discoveredDevices.value.isNotEmpty() }
        assertEquals(41, a.discoveredDevices.value.single().versionCode)
        syncAllowed()

        await("the version check") { a.sessionState.value is SyncSessionState.InitiatorVersionCheck }
        // A is older, so an upgrade from B is offered and A is not the newer side.
        assertEquals(SyncSessionState.InitiatorVersionCheck("Tablet B", 41, "1.41", upgradeAvailable = true, iAmNewer = false),
            a.sessionState.value)
        a.requestUpgrade()
        await("the permission gate") { a.sessionState.value == SyncSessionState.NeedsInstallPermission }
        // Robolectric denies package installs until the shadow allows them, so the first recheck
        // returns false.
        assertFalse(a.recheckInstallPermission())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(a.recheckInstallPermission())
        await("the install") { a.sessionState.value == SyncSessionState.ApkInstallPending }
        // B finishes once it has sent the update, while A waits at ApkInstallPending.
        await("B done") { b.sessionState.value == SyncSessionState.ResponderDone("Update sent to Phone A") }
        // Exactly one installer session is open, and no .apk.tmp file is left in A's cache.
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertTrue(app.cacheDir.listFiles { f -> f.name.endsWith(".apk.tmp") }.isNullOrEmpty())

        // The installer asks for the user's confirmation through InstallConfirmActivity, and the
        // Sync screen is handed the system's confirmation intent.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is
        // already collecting before the activity is created.
        val delivered = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { a.installConfirmIntent.first() }
        // The extras match what PackageInstaller hands to a status receiver when the user must
        // confirm: the session id, STATUS_PENDING_USER_ACTION and the nested confirmation intent.
        Robolectric.buildActivity(InstallConfirmActivity::class.java, Intent(app, InstallConfirmActivity::class.java)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)).create()
        assertEquals(confirm.action, runBlocking { delivered.await() }.action)
    }

    @Test
    fun cancelsAtAnyStep() {
        // The two titles differ, so A stops at conflict resolution while B waits.
        app.songRepository.add(app.filesDir, "s", "Title A")
        peer.songs.add(peer.filesDir, "s", "Title B")
        bothAvailable()
        syncAllowed()
        await("A's conflicts") { a.sessionState.value is SyncSessionState.InitiatorResolvingConflicts }
        await("B waiting") { b.sessionState.value == SyncSessionState.ResponderWaiting }
        // Cancelling drops A to Idle at once, which is why it is asserted without await; B learns
        // of it through the session and ends in Error.
        a.cancelSession()
        assertEquals(SyncSessionState.Idle, a.sessionState.value)
        await("B told") { b.sessionState.value is SyncSessionState.Error }
        assertTrue((b.sessionState.value as SyncSessionState.Error).message.contains("Phone A cancelled the sync"))
        // Neither library changed.
        assertEquals("Title A", app.songRepository.describe("s")[0])
        assertEquals("Title B", peer.songs.describe("s")[0])
    }

    @Test
    fun aDeniedRequestIsRetriedAfterTheError() {
        peer.songs.add(peer.filesDir, "b1", "Only on B", audio = "audio b1")
        bothAvailable()
        a.syncWith(a.discoveredDevices.value.single())
        await("A connecting") { a.sessionState.value == SyncSessionState.InitiatorConnecting("Tablet B") }
        await("B's approval prompt") { b.sessionState.value is SyncSessionState.ResponderApprovalPending }
        assertEquals("Phone A", (b.sessionState.value as SyncSessionState.ResponderApprovalPending).initiatorName)
        // After B denies, A shows an Error that names B, while B returns to Available.
        b.denySync()
        await("A's error") { a.sessionState.value is SyncSessionState.Error }
        assertTrue((a.sessionState.value as SyncSessionState.Error).message.contains("Tablet B declined"))
        // B stays available for the next request.
        await("B available again") { b.sessionState.value is SyncSessionState.Available }
        // Retry on the error panel makes the device available again and lets the user pick again.
        a.enterAvailableModeAs(app)
        await("A lists B again") { a.sessionState.value is SyncSessionState.Available && a.discoveredDevices.value.isNotEmpty() }
        syncAllowed()
        awaitBothDone()
        assertEquals("audio b1", app.songRepository.describe("b1")[1])
    }

    @Test
    fun sendsThisNewerAppAndTheOlderPeersDeniedGateEndsItsSession() {
        // This time A is newer, at 41 against B's 40.
        app.setVersion(40, "1.40")
        b.enterAvailableModeAs(peer)
        app.setVersion(41, "1.41")
        a.enterAvailableModeAs(app)
        await("A to list B") { a.discoveredDevices.value.isNotEmpty() }
        syncAllowed()
        await("the version check") { a.sessionState.value is SyncSessionState.InitiatorVersionCheck }
        assertTrue((a.sessionState.value as SyncSessionState.InitiatorVersionCheck).iAmNewer)
        // The responder gets the permission gate while A has already finished.
        a.requestUpgrade()
        await("B's permission gate") { b.sessionState.value == SyncSessionState.NeedsInstallPermission }
        await("A done") { a.sessionState.value is SyncSessionState.InitiatorDone }
        b.denyInstallPermission()
        await("B's error") { b.sessionState.value is SyncSessionState.Error }
        assertTrue((b.sessionState.value as SyncSessionState.Error).message.contains("Install permission not granted"))
        // B's denial ends its session with an error and leaves no .apk.tmp in B's cache.
        assertTrue(peer.cacheDir.listFiles { f -> f.name.endsWith(".apk.tmp") }.isNullOrEmpty())
    }

    @Test
    fun repairsAVideoPathFromTheFileOnDiskAndKeepsTheTags() {
        // A's row has no video path, but a file named by the song id exists under A's video
        // folder.
        app.songRepository.add(app.filesDir, "v", "Clip", audio = "audio v", tags = listOf("rock"))
        File(app.filesDir, "video/v.webm").apply { parentFile!!.mkdirs(); writeText("video v") }
        peer.songs.add(peer.filesDir, "v", "Clip", audio = "audio v", tags = listOf("rock"))
        bothAvailable()
        syncAllowed()
        awaitBothDone()
        // After sync, A's row points at that file and B receives it; the "rock" tag survives on
        // both sides.
        assertEquals(listOf("Clip", "audio v", "video v", listOf("rock"), emptyList<Any>()), app.songRepository.describe("v"))
        assertEquals(app.songRepository.describe("v"), peer.songs.describe("v"))
    }

    /** Signs [app] in to ada's account and enrolls its songs in the private library, as the app's settings do. */
    private fun enroll(app: PitchPlayApp, device: String) = runBlocking {
        app.cloudAccountRepository.signIn("ada", "secret", device)
        val personal = app.personalSyncRepository
        personal.prepareEnrollment()
        val preview = checkNotNull(personal.state.value.preview) { personal.state.value.message }
        personal.confirmEnrollment(preview.local.keys, preview.links.associate { it.id to IdentityChoice(ReviewMode.THEIRS, it.historicalCount) })
    }

    @Test
    fun linkedDevicesCopyOnlyTheChosenMatchingMedia() {
        // Starts the replacement server with the account that enroll signs in to.
        ReplacementServer.start().cloud.addAccount("ada", "secret")
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives Robolectric's active network the internet capability before any cloud call.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        app.songRepository.add(app.filesDir, "s", "Linked song", audio = "audio s")
        enroll(app, "Phone A")
        val audio = File(runBlocking { app.songRepository.getSong("s")!!.audioPath })
        runBlocking {
            // Queues A's audio for the bound user, with its hash from LinkedLanBoundary.sha and
            // its length, then pushes it with syncNow.
            app.personalSyncRepository.queueVerifiedMediaReference(app.cloudAccountRepository.state.value.boundUserId!!,
                "s", "audio", LinkedLanBoundary.sha(audio), audio.length())
            app.personalSyncRepository.syncNow()
        }
        // B has the same song but no audio, and enrolls into the same account.
        peer.songs.add(peer.filesDir, "s", "Linked song")
        enroll(peer.own, "Tablet B")
        bothAvailable()
        syncAllowed()

        // Linked devices stop at a per-file media consent step instead of the conflict step.
        await("A's media choice") { a.sessionState.value is SyncSessionState.LinkedMediaConsent }
        await("B's media choice") { b.sessionState.value is SyncSessionState.LinkedMediaConsent }
        assertEquals(SyncSessionState.LinkedMediaConsent("Tablet B", listOf(LanMediaChoice("s/audio", "Linked song", "audio", true))),
            a.sessionState.value)
        // Each side confirms the same key; only chosen keys are transferred.
        a.confirmLinkedMedia(setOf("s/audio"))
        b.confirmLinkedMedia(setOf("s/audio"))
        awaitBothDone()
        assertEquals("1 matching media file(s) transferred; private metadata remains on personal sync",
            (b.sessionState.value as SyncSessionState.ResponderDone).summary)
        // B's song now plays its own copy of the file.
        assertEquals("audio s", peer.songs.describe("s")[1])
        // B's audio path lies under B's own files folder, not A's.
        assertTrue(runBlocking { peer.songs.getSong("s")!!.audioPath }.startsWith(peer.filesDir.path))
    }

    @Test
    fun refusesPlainSyncWhenOnlyOneSideIsAccountLinked() {
        ReplacementServer.start().cloud.addAccount("ada", "secret")
        app.songRepository.add(app.filesDir, "a1", "Only on A", audio = "audio a1")
        peer.songs.add(peer.filesDir, "b1", "Only on B", audio = "audio b1")
        // Only A signs in, so only one side is account-linked.
        runBlocking { app.cloudAccountRepository.signIn("ada", "secret", "Phone A") }
        bothAvailable()
        syncAllowed()
        await("both refused") {
            a.sessionState.value == SyncSessionState.LegacyShareRequired("Tablet B") &&
                b.sessionState.value == SyncSessionState.LegacyShareRequired("Phone A")
        }
        // describe returns listOf(null) for an absent song, so neither library gained the other's
        // song.
        assertEquals(listOf<Any?>(null), app.songRepository.describe("b1"))
        assertEquals(listOf<Any?>(null), peer.songs.describe("a1"))
    }
}
