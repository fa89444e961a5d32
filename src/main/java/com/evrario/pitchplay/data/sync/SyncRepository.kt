/*
 * Runs a peer-to-peer library sync between two devices on the local network, with one side acting
 * as initiator and the other as responder. `enterAvailableMode` binds a server socket, advertises
 * and discovers peers, and starts two loops: one mirrors the discovered peers, and the other
 * accepts an incoming request and holds it for the user's approval. Either `syncWith` runs the
 * initiator session on an outbound connection, or an approved request runs the responder session.
 * Both sessions exchange HELLO messages and settle a version mismatch, either by proceeding or by
 * transferring the app's APK. They then apply the linked-account boundary, and finally exchange
 * metadata patches and Base64-chunked files that are checked by SHA-256 and land as `.tmp` files
 * until `commitChanges` moves them into place. Every user prompt is a `CompletableDeferred` field
 * that the public handlers complete, and `teardown` cancels these fields together with all sockets
 * and coroutines.
 */
package com.evrario.pitchplay.data.sync

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Base64
import android.util.Log
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.db.CloudSyncDao
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.SyncDevice
import com.evrario.pitchplay.data.db.SyncDeviceDao
import com.evrario.pitchplay.data.personalsync.PersonalMediaReference
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bytes read per chunk for audio, video and APK sends. After Base64 encoding, a full chunk of
 * 65536 bytes becomes 4 × ceil(65536 / 3) = 87384 characters on the wire.
 */
private const val CHUNK_SIZE = 65536
private const val TAG = "SyncRepository"

/**
 * Builds the wire form of a song by passing the arguments by position, so their order must match
 * `MetadataPatchMessage`'s constructor. Tags come in from outside because `Song` does not hold
 * them. Jump points are reduced to position and label. This patch is used for HELLO song lists,
 * for the responder's metadata replies and for pushes of songs the peer does not have.
 */
fun Song.toMetadataPatch(
    tags: List<String>,
    jumpPoints: List<JumpPoint> = emptyList(),
): MetadataPatchMessage =
    MetadataPatchMessage(
        id,
        title,
        artist,
        pitchSemitones,
        lyrics,
        lyricsSource,
        tags,
        addedAt,
        durationSec,
        url,
        playCount,
        lastPlayedAt,
        sortOrder,
        jumpPoints.map { JumpPointData(it.positionMs, it.label) },
        speedPercent
    )

// Seconds the user has to allow an incoming sync request before it is denied.
private const val APPROVAL_SECONDS = 30

/**
 * Mirrors the peers that discovery finds into the repository while this device is available.
 */
internal suspend fun runClientLoop(cli: SyncClient, repo: SyncRepository): Unit = with(repo) {
    // Mirror discovered peers into the repository state
    cli.devices.collect { list ->
        _discoveredDevices.value = list
        // The state is only replaced while it is `Available`, so discovery updates cannot
        // overwrite a running session's state. `discoveredDevices` still follows every emission.
        if (_sessionState.value is SyncSessionState.Available) {
            _sessionState.value = SyncSessionState.Available(list)
        }
    }
}

/**
 * Serves incoming sync requests while this device is available. A denied request leaves the
 * device waiting for the next one; an allowed one stops discovery and advertising and runs the
 * responder session on that connection.
 */
internal suspend fun runResponderLoop(srv: SyncServer, sock: ServerSocket, cli: SyncClient, repo: SyncRepository): Unit = with(repo) {
    // Any exception from accepting or serving a connection ends the loop. A refused request only
    // restarts the wait.
    try {
        while (true) {
            // Wait for a peer to connect to this device
            val connection = srv.awaitConnection(sock)
            // `initiating` is set by `syncWith`. A connection that arrives after the user starts
            // an outbound sync is dropped, and the loop exits so that only one session runs.
            if (initiating) {
                connection.close()
                return
            }
            // A null result means the request was denied, timed out or could not be read, so the
            // loop goes back to accepting.
            val hello = awaitApproval(connection) ?: continue
            // Discovery and advertising stop before the session starts, so other peers neither see
            // this device nor connect to it during the sync.
            cli.stopDiscovery()
            srv.stopAdvertising()
            runAsResponder(connection, hello)
            // After one responder session this loop does not accept again. The device takes new
            // requests only after `enterAvailableMode` rebuilds from the finished state.
            return
        }
    } catch (e: Exception) {
        // The server socket was closed: this device started a sync of its own or left Available mode.
        // Any other failure is shown, so the user can make the device available again.
        if (!initiating && currentCoroutineContext().isActive) {
            // The error is set only when this device is not initiating and the coroutine has not
            // been cancelled. This keeps the expected socket-close exception silent.
            _sessionState.value = SyncSessionState.Error("Couldn't wait for sync requests: ${e.message}")
        }
    }
}

/**
 * Coordinates one sync session. After [enterAvailableMode] the repository both
 * advertises and discovers simultaneously:
 *   - An embedded TCP server waits for inbound connections (responder role).
 *   - The background loop collects discovered peers into [discoveredDevices].
 *   - Starting a sync ([syncWith]) disconnects the server and runs as initiator.
 */
class SyncRepository(
    private val context: Context,
    private val songRepository: SongRepository,
    private val syncDeviceDao: SyncDeviceDao,
) {
    /**
     * Marked internal so that the top-level loops, running `with(repo)`, can write to it. The UI
     * reads the read-only `sessionState`.
     */
    internal val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)
    val sessionState: StateFlow<SyncSessionState> = _sessionState.asStateFlow()

    // Intent for the PackageInstaller install confirmation; the UI observes this flow.
    private val _installConfirmIntent = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    /**
     * `tryEmit` at `deliverInstallConfirmIntent` never suspends. The one extra buffer slot lets
     * one intent wait for a slow collector. With no collector at all, the intent is dropped
     * because the flow keeps no replay.
     */
    val installConfirmIntent: SharedFlow<Intent> = _installConfirmIntent.asSharedFlow()

    // Devices found by the background discovery loop (resolved, ready to connect to).
    internal val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices.asStateFlow()

    /**
     * Always set to the same scope as `availableScope` and cleared with it.
     */
    private var sessionScope: CoroutineScope? = null
    private var availableScope: CoroutineScope? = null  // outer scope for advertise/discover
    private var responderJob: Job? = null               // server accept loop inside availableScope
    private var server: SyncServer? = null
    private var client: SyncClient? = null
    /**
     * Kept so that `syncWith` and `teardown` can close it. Closing it unblocks the responder
     * loop's accept, which then ends through its exception path.
     */
    private var serverSocket: ServerSocket? = null

    /**
     * Each of these deferreds links a UI prompt to a suspended session. It is set before the state
     * that shows the prompt and completed by the public handlers. `teardown` cancels it, so a
     * waiting session resumes with `CancellationException`.
     */
    private var upgradeDeferred: CompletableDeferred<UpgradeChoice>? = null
    private var resolutionsDeferred: CompletableDeferred<List<SyncDecision>>? = null
    private var approvalDeferred: CompletableDeferred<Boolean>? = null
    private var permissionDeferred: CompletableDeferred<Boolean>? = null

    /**
     * Held only while `Available`, so that multicast service discovery packets reach this device.
     * It is not reference-counted, so the single release in `teardown` frees it however often it
     * was acquired.
     */
    private var multicastLock: android.net.wifi.WifiManager.MulticastLock? = null

    // This device as the peer sees it, read when Available mode starts.
    private var myDeviceId: String = ""
    private var myNickname: String = ""
    /**
     * Compared against the peer's HELLO `versionCode` to decide whether a version check is needed.
     */
    private var myVersionCode = 0
    private var myVersionName = "?"

    // The open session connection, closed (after telling the peer) when the session is cancelled.
    @Volatile private var activeConnection: SyncConnection? = null

    /**
     * Enters Available mode: binds the server socket, acquires a MulticastLock,
     * starts advertising and discovery, and launches the client and responder loops.
     * Does nothing while a session is active; a finished session is torn down first.
     */
    fun enterAvailableMode() {
        // A non-null `availableScope` means an earlier entry has not yet been torn down.
        if (availableScope != null) {
            // Already in Available mode — nothing to do.
            if (_sessionState.value is SyncSessionState.Available) return
            // A prior session finished (download/install done). Tear down sockets
            // so we can re-enter the loop cleanly without orphaned server/NSD state.
            if (_sessionState.value.isFinishedOrIdle()) {
                // After teardown the method falls through and builds a fresh server, client,
                // socket and lock.
                teardown()
            } else {
                // A session that is still running (connecting, transferring, waiting on a prompt)
                // is left untouched.
                return
            }
        }

        // Single outer scope for advertise + discover + server accept. All children
        // live until teardown() cancels it, so canceling responderJob alone stops
        // the server's accept() while discovery keeps running.
        val outerScope = kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() +
                kotlinx.coroutines.Dispatchers.IO,
        )
        // One scope serves both roles. `teardown` clears both fields together.
        availableScope = outerScope
        sessionScope = outerScope
        // Reset so that the new responder loop accepts connections instead of dropping them.
        initiating = false

        val myId = AppPreferences.deviceId
        val myName = AppPreferences.deviceNickname.value
        val pm = context.packageManager
        val appInfo = pm.getPackageInfo(context.packageName, 0)
        // `longVersionCode` is narrowed to `Int`, so only its low 32 bits take part in the version
        // comparison against the peer.
        myVersionCode = appInfo.longVersionCode.toInt()
        myVersionName = appInfo.versionName ?: "?"
        myDeviceId = myId
        myNickname = myName

        val s = SyncServer(context)
        server = s
        val c = SyncClient(context)
        client = c

        // The socket is bound before advertising because the advertisement carries its
        // `localPort`.
        val ss = s.bindServerSocket()
        serverSocket = ss

        val wm = context.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        val lock = wm.createMulticastLock("pitchplay_nsd")
        // Not reference-counted, so repeated acquires still need only the one release that
        // `teardown` performs.
        lock.setReferenceCounted(false)
        lock.acquire()
        multicastLock = lock
        Log.d(TAG, "MulticastLock acquired")

        // The advertisement carries the nickname, id and version read above.
        s.startAdvertising(ss.localPort, myName, myId, myVersionCode, myVersionName)
        c.startDiscovery(myId)

        // The state is set before the loops launch, so the `Available` check in `runClientLoop`
        // holds for the first discovery emission.
        _sessionState.value = SyncSessionState.Available(emptyList())
        outerScope.launch { runClientLoop(c, this@SyncRepository) }
        // The responder job is kept separately so that `syncWith` can stop the accept loop while
        // the outer scope lives on.
        responderJob = outerScope.launch { runResponderLoop(s, ss, c, this@SyncRepository) }
    }

    /**
     * Start an outbound sync with a device currently in [discoveredDevices].
     * Cancels the server accept loop so only one connection attempt runs at a time.
     */
    fun syncWith(device: DiscoveredDevice) {
        // Does nothing unless `Available` mode was entered and has not been torn down.
        val outerScope = availableScope ?: return
        if (initiating) return
        // Raising the flag before launching makes a second tap return early. The flag also tells
        // the responder loop to drop any late inbound connection.
        initiating = true

        outerScope.launch {
            // Stop advertising so we're not also waiting for inbound while connecting outbound.
            responderJob?.cancel()
            server?.stopAdvertising()
            client?.stopDiscovery()
            serverSocket?.let { runCatching { it.close() } }

            _sessionState.value = SyncSessionState.InitiatorConnecting(device.name)

            try {
                // A separate client is used only to connect, and the discovery client stays
                // stopped. `runAsInitiator` handles its own session errors, so this catch mainly
                // sees connect failures and the rethrown cancellation from `failSession`.
                val connection = SyncClient(context).connect(device.host, device.port)
                runAsInitiator(connection, device.name)
            } catch (e: Exception) {
                // A cancelled session ends quietly; cancelSession() has already set Idle.
                if (e is CancellationException) throw e
                Log.e(TAG, "Connect to ${device.name} failed", e)
                _sessionState.value = SyncSessionState.Error(
                    "Couldn't connect to ${device.name}. Make sure its Sync screen is open, then try again."
                )
            }
        }
    }

    /**
     * Idle is set after `teardown`. The cancelled session coroutines cannot overwrite it, because
     * `failSession` and the initiator's catch both stop on cancellation.
     */
    fun cancelSession() {
        teardown()
        _sessionState.value = SyncSessionState.Idle
    }

    /**
     * These are the states from which `enterAvailableMode` may tear down and rebuild.
     * `ApkInstallPending` counts as finished.
     */
    private fun SyncSessionState.isFinishedOrIdle() = this is SyncSessionState.Idle ||
        this is SyncSessionState.InitiatorDone ||
        this is SyncSessionState.ResponderDone ||
        this is SyncSessionState.Error ||
        this is SyncSessionState.ApkInstallPending

    /**
     * Set by `syncWith`, read by the responder loop, and reset by `enterAvailableMode` and
     * `teardown`.
     */
    internal var initiating = false

    private fun teardown() {
        // Taken before the session is cancelled, so the session leaves it to this teardown.
        val session = activeConnection
        activeConnection = null
        // Cancelling the scope stops the client loop, the responder loop and any running session.
        // Because `activeConnection` was nulled first, the session's `finally` leaves the
        // connection to the coroutine below.
        availableScope?.cancel()
        availableScope = null
        sessionScope = null
        responderJob = null
        server?.stopAdvertising()
        client?.stopDiscovery()
        // Closing the socket unblocks a pending accept in the responder loop.
        serverSocket?.let { runCatching { it.close() } }
        server = null
        client = null
        serverSocket = null
        // The peer is told before the connection closes, off the caller's (main) thread.
        session?.let { conn ->
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { conn.send(CancelMessage("cancelled")) }
                conn.close()
            }
        }
        initiating = false
        // Any failure from releasing the lock is ignored, so teardown always goes on to clean up.
        multicastLock?.let { runCatching { it.release() } }
        multicastLock = null
        Log.d(TAG, "MulticastLock released")
        // Deletes partial `.tmp` files from any interrupted audio, video or APK transfer.
        cleanupTempFiles()
        // Cancelling wakes any session coroutine still waiting on a prompt with
        // `CancellationException`, instead of leaving it suspended.
        upgradeDeferred?.cancel()
        resolutionsDeferred?.cancel()
        approvalDeferred?.cancel()
        permissionDeferred?.cancel()
        linkedMediaDeferred?.cancel()
        // The device list stays empty until discovery is started again.
        _discoveredDevices.value = emptyList()
    }

    // ---- User-input handlers ----

    fun requestUpgrade() { upgradeDeferred?.complete(UpgradeChoice.INSTALL) }
    fun skipUpgrade() { upgradeDeferred?.complete(UpgradeChoice.SKIP) }
    fun cancelUpgrade() { upgradeDeferred?.complete(UpgradeChoice.CANCEL) }

    /**
     * `runAsInitiator` turns these decisions into its plan and merged patches.
     */
    fun submitResolutions(decisions: List<SyncDecision>) {
        resolutionsDeferred?.complete(decisions)
    }

    /** Returns whether this app may now request package installs. Completes permissionDeferred on success. */
    fun recheckInstallPermission(): Boolean {
        // The permission is read live. A false result leaves `installApks` waiting on its prompt.
        val granted = context.packageManager.canRequestPackageInstalls()
        if (granted) permissionDeferred?.complete(true)
        return granted
    }

    /**
     * Completes with true without checking. `installApks` rechecks `canRequestPackageInstalls`
     * after the await, so an early confirm still fails if the permission is absent.
     */
    fun confirmPermissionGranted() { permissionDeferred?.complete(true) }

    /**
     * A false result makes `installApks` throw "Install permission not granted", which ends the
     * session through `failSession`.
     */
    fun denyInstallPermission() { permissionDeferred?.complete(false) }

    fun deliverInstallConfirmIntent(intent: Intent) {
        // The result of `tryEmit` is not checked. See the buffer note on `_installConfirmIntent`.
        _installConfirmIntent.tryEmit(intent)
    }

    /**
     * Both complete the deferred that `awaitApproval` polls once a second.
     */
    fun approveSync() { approvalDeferred?.complete(true) }
    fun denySync() { approvalDeferred?.complete(false) }

    /**
     * Null means the user cancelled the media choice. `handleLinkedBoundary` then sends a cancel
     * to the peer and returns to Idle.
     */
    fun confirmLinkedMedia(selectedKeys: Set<String>?) {
        linkedMediaDeferred?.complete(selectedKeys)
    }

    // ── Session drivers ───────────────────────────────────────────────────────

    /**
     * Reads the initiator's HELLO and asks the user to allow the sync, counting down to an
     * automatic denial. Returns the HELLO once allowed; a denied request is answered with a
     * cancel and closed, and the device stays available.
     */
    internal suspend fun awaitApproval(connection: SyncConnection): HelloMessage? {
        var hello: HelloMessage? = null
        try {
            // If reading the HELLO fails, the generic catch logs the error and `hello` stays null,
            // so the state is not reset below.
            hello = connection.receiveExpected<HelloMessage>()
            val deferred = CompletableDeferred<Boolean>()
            approvalDeferred = deferred
            // Each pass publishes the seconds left and waits up to 1000 ms. With 30 seconds the
            // prompt shows 30, 29 … 1, and after about 30 seconds the loop ends and falls through
            // to the decline.
            for (secondsLeft in APPROVAL_SECONDS downTo 1) {
                _sessionState.value = SyncSessionState.ResponderApprovalPending(hello.deviceName, secondsLeft)
                // A timeout gives null and moves to the next second. The deferred stays the same,
                // so a tap at any moment completes it.
                val allowed = withTimeoutOrNull(1000) { deferred.await() } ?: continue
                // Allowed: the connection stays open for `runAsResponder`. Denied: the loop breaks
                // and the request is declined.
                if (allowed) return hello
                break
            }
            // The initiator's `next` turns the "declined" reason into "<name> declined the sync
            // request".
            connection.send(CancelMessage("declined"))
        } catch (e: CancellationException) {
            // On cancellation the connection is closed here, because the rethrow skips the close
            // after the `try`.
            connection.close()
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Incoming sync request dropped", e)
        } finally {
            // Cleared on every exit, so late approve or deny taps do nothing.
            approvalDeferred = null
        }
        connection.close()
        // Restored only when a prompt was shown. Without a HELLO the state never left `Available`.
        if (hello != null) _sessionState.value = SyncSessionState.Available(_discoveredDevices.value)
        return null
    }

    /**
     * Initiator side of a session on an open connection: HELLO both ways (the peer's user allows
     * or denies), the version check with the optional APK exchange, the account boundary, then the
     * comparison, the user's conflict choices, the plan, the pulls and pushes, and the commit.
     */
    private suspend fun runAsInitiator(connection: SyncConnection, peerName: String) {
        // Registered so that `teardown` can tell the peer. The `finally` closes the connection
        // unless `teardown` has taken it.
        activeConnection = connection
        try {
            // Video paths are reconciled first, so that the fingerprints and the HELLO media flags
            // match the files that are on disk.
            val songs = reconcileVideoPaths(songRepository.getAllSongs())
            val localTagsMap = songRepository.getAllSongTagsMap()
            val jumpMap = songRepository.getAllJumpPointsMap()
            val localLinked = linkedLibrary()
            // The initiator sends its HELLO first. The responder reads it while asking its user,
            // so this `expect` waits through the peer's approval countdown, and a refusal arrives
            // as a cancel that `next` throws.
            connection.send(helloFor(songs, localTagsMap, jumpMap, localLinked))
            val peer = connection.expect<HelloMessage>(peerName)

            // Example: mine is 12 and the peer's is 10, so `iAmNewer` is true and this side can
            // send its APK. The upgrade is offered when the peer is newer, or when this app's APK
            // files exist and are not empty.
            if (peer.versionCode != myVersionCode) {
                val iAmNewer = myVersionCode > peer.versionCode
                val deferred = CompletableDeferred<UpgradeChoice>()
                upgradeDeferred = deferred
                _sessionState.value = SyncSessionState.InitiatorVersionCheck(
                    peerName, peer.versionCode, peer.versionName,
                    upgradeAvailable = !iAmNewer || ownApkFiles().isNotEmpty(), iAmNewer = iAmNewer,
                )
                val choice = deferred.await()
                upgradeDeferred = null
                when {
                    // `cancelSession` cancels the scope this coroutine runs in, and `teardown` has
                    // already taken `activeConnection`, so the peer hears "cancelled" from
                    // `teardown`'s own coroutine.
                    choice == UpgradeChoice.CANCEL -> { cancelSession(); return }
                    // This device is newer and sends its APK. The session ends without a data
                    // sync, because the peer has to install the update first.
                    choice == UpgradeChoice.INSTALL && iAmNewer -> {
                        connection.send(VersionMismatchMessage(VersionMismatchMessage.ACTION_INITIATOR_SENDS))
                        doSendApk(connection)
                        _sessionState.value = SyncSessionState.InitiatorDone(
                            "Update sent to $peerName; sync again once it is installed there")
                        return
                    }
                    // The peer is newer and sends its APK, which is received and handed to the
                    // installer.
                    choice == UpgradeChoice.INSTALL -> {
                        connection.send(VersionMismatchMessage(VersionMismatchMessage.ACTION_RESPONDER_SENDS))
                        doReceiveApk(connection, connection.expect<ApkStartMessage>(peerName))
                        _sessionState.value = SyncSessionState.ApkInstallPending
                        return
                    }
                    else -> connection.send(VersionMismatchMessage(VersionMismatchMessage.ACTION_PROCEED))
                }
            }
            // True means the boundary logic has already decided the outcome and closed the
            // connection.
            if (handleLinkedBoundary(connection, peer, localLinked, initiator = true)) return

            _sessionState.value = SyncSessionState.InitiatorComparing
            val localFps = songs.map { computeFingerprint(it, localTagsMap[it.id].orEmpty(), jumpMap[it.id].orEmpty()) }
            // Peer fingerprints are built from the patches in the peer's HELLO, and its
            // availability maps supply the file flags. A song missing from a map counts as having
            // no file.
            val peerFps = peer.songs.map {
                it.toFingerprint(peer.audioAvailability[it.songId] == true, peer.videoAvailability[it.songId] == true)
            }
            val diff = diffFingerprints(localFps, peerFps)
            // Publishes counts of songs new on each side, audio gaps and conflicts before any
            // transfer.
            _sessionState.value = SyncSessionState.InitiatorDiffSummary(
                diff.newOnLocal.size, diff.newOnPeer.size, diff.audioGaps.size, diff.conflicts.size)
            val localSongMap = songs.associateBy { it.id }
            val peerSongMap = peer.songs.associateBy { it.songId }
            var decisions = emptyList<SyncDecision>()
            // The prompt appears only when conflicts exist. Otherwise the decisions stay empty and
            // every merged patch uses `SyncDecision(songId)` defaults.
            if (diff.conflicts.isNotEmpty()) {
                val deferred = CompletableDeferred<List<SyncDecision>>()
                resolutionsDeferred = deferred
                _sessionState.value = SyncSessionState.InitiatorResolvingConflicts(
                    buildConflictDetails(diff, localSongMap, localTagsMap, peerSongMap))
                decisions = deferred.await()
                resolutionsDeferred = null
            }
            val plan = buildPlan(diff, decisions, localSongMap, localTagsMap,
                peerFps.associateBy { it.songId }, localFps.associateBy { it.songId })
            // The responder uses the plan only to size its progress percentage.
            connection.send(PlanMessage(plan.pushCount, plan.pullSongIds))

            // A song both sides hold travels as its merged version (local values where no
            // conflict was resolved otherwise).
            fun mergedPatch(song: Song) = buildMergedPatch(song, localTagsMap[song.id].orEmpty(),
                jumpMap[song.id].orEmpty(), peerSongMap[song.id],
                decisions.find { it.songId == song.id } ?: SyncDecision(song.id))
            // Only songs that this device lacks need their metadata requested. For songs held on
            // both sides, the patch is built locally from the merge.
            val newOnPeer = diff.newOnPeer.map { it.songId }.toSet()
            // `done` counts finished items. `-1` is published as the percentage before a file
            // transfer reports one.
            val total = plan.pullItems.size + plan.pushItems.size
            var done = 0
            val pulled = mutableListOf<MetadataPatchMessage>()
            val tmpAudio = mutableMapOf<String, File>()
            val tmpVideo = mutableMapOf<String, File>()
            fun progress(item: String, pct: Int, direction: String) {
                _sessionState.value = SyncSessionState.InitiatorTransferring(item, done, total, pct, direction)
            }
            for (item in plan.pullItems) {
                val title = peerSongMap[item.songId]?.title ?: item.songId
                progress(title, -1, "Receiving")
                // A song held on both sides that is pulled only for a file still adds its merged
                // patch to `pulled`, so `commitChanges` rewrites that song with the merged values.
                pulled += if (item.songId in newOnPeer) {
                    connection.send(RequestMetadataMessage(item.songId))
                    connection.expect<MetadataPatchMessage>(peerName)
                } else mergedPatch(localSongMap.getValue(item.songId))
                if (item.requestAudio) {
                    connection.send(RequestAudioMessage(item.songId))
                    // The peer answers each request with a start message or a skip. A null file
                    // from a failed hash or bad path leaves the song without that file, and the
                    // session goes on.
                    when (val msg = connection.next(peerName)) {
                        is AudioStartMessage -> receiveAudioFile(connection, item.songId, msg.sizeBytes) {
                            progress(title, it, "Receiving audio")
                        }?.let { tmpAudio[item.songId] = it }
                        is SkipAudioMessage -> Log.d(TAG, "$peerName has no audio for ${msg.songId}")
                        else -> throw SyncProtocolException("Expected audio but got ${msg.type}")
                    }
                }
                if (item.requestVideo) {
                    connection.send(RequestVideoMessage(item.songId))
                    when (val msg = connection.next(peerName)) {
                        is VideoStartMessage -> receiveVideoFile(connection, item.songId, msg.ext, msg.sizeBytes) {
                            progress(title, it, "Receiving video")
                        }?.let { tmpVideo[item.songId] = it }
                        is SkipVideoMessage -> Log.d(TAG, "$peerName has no video for ${msg.songId}")
                        else -> throw SyncProtocolException("Expected video but got ${msg.type}")
                    }
                }
                done++
            }
            // Pushes begin after all pulls. The responder's loop receives each patch before that
            // song's start messages, which its progress lookup relies on.
            for (item in plan.pushItems) {
                val song = localSongMap.getValue(item.songId)
                progress(song.title, -1, "Sending")
                // Songs that the peer already holds get the merged patch, carrying the conflict
                // choices. New songs get their full local patch.
                connection.send(if (item.songId in peerSongMap) mergedPatch(song)
                    else song.toMetadataPatch(localTagsMap[song.id].orEmpty(), jumpMap[song.id].orEmpty()))
                // A missing or empty local file is sent as a skip message, which the responder
                // just logs.
                if (item.sendAudio) sendAudioFile(connection, song) { progress(song.title, it, "Sending audio") }
                if (item.sendVideo) sendVideoFile(connection, song) { progress(song.title, it, "Sending video") }
                done++
            }

            _sessionState.value = SyncSessionState.InitiatorCommitting
            // Pulled patches and files are committed first. Then the resolved conflicts are
            // written locally, which covers conflict songs that were only pushed.
            commitChanges(pulled, tmpAudio, tmpVideo, decisions, localSongMap, localTagsMap)
            applyConflictResolutionsLocally(diff, decisions, localSongMap, localTagsMap, peerSongMap)
            // The received count is the pulled songs that were new here. `pushCount` includes
            // conflict-only pushes and file-only pushes.
            val summary = buildSummary(pulled.count { it.songId in newOnPeer }, tmpAudio.size, plan.pushCount, tmpVideo.size)
            // The initiator's DONE ends the responder's loop. The responder commits and replies
            // with its own DONE, which is read here and discarded.
            connection.send(DoneMessage(summary))
            connection.expect<DoneMessage>(peerName)
            // Records the peer's id, name and the time of this completed sync.
            syncDeviceDao.upsert(SyncDevice(peer.deviceId, peerName, System.currentTimeMillis()))
            _sessionState.value = SyncSessionState.InitiatorDone(summary)
        } catch (e: Exception) {
            failSession(connection, peerName, e)
        } finally {
            // Unless cancelSession() took it to tell the peer, the connection ends here.
            if (activeConnection === connection) {
                activeConnection = null
                connection.close()
            }
        }
    }

    /**
     * Responder side of an allowed session: replies with this device's HELLO, follows the
     * initiator's version choice and the account boundary, then answers the plan's requests and
     * takes its patches and files until DONE, and commits them.
     */
    internal suspend fun runAsResponder(connection: SyncConnection, hello: HelloMessage) {
        // Same ownership rule as in `runAsInitiator`: `teardown` may take the connection to send a
        // cancel.
        activeConnection = connection
        val peerName = hello.deviceName
        try {
            val songs = reconcileVideoPaths(songRepository.getAllSongs())
            val tagsMap = songRepository.getAllSongTagsMap()
            val jumpMap = songRepository.getAllJumpPointsMap()
            val localLinked = linkedLibrary()
            // Replies to the HELLO that `awaitApproval` already read. The initiator is waiting on
            // this reply.
            connection.send(helloFor(songs, tagsMap, jumpMap, localLinked))
            _sessionState.value = SyncSessionState.ResponderSyncing(peerName, -1, "Connected")

            // On a version mismatch the responder waits for the initiator's choice. `PROCEED`
            // matches neither branch and falls through to the normal sync.
            if (hello.versionCode != myVersionCode) {
                when (connection.expect<VersionMismatchMessage>(peerName).action) {
                    VersionMismatchMessage.ACTION_INITIATOR_SENDS -> {
                        doReceiveApk(connection, connection.expect<ApkStartMessage>(peerName))
                        _sessionState.value = SyncSessionState.ApkInstallPending
                        return
                    }
                    VersionMismatchMessage.ACTION_RESPONDER_SENDS -> {
                        doSendApk(connection)
                        _sessionState.value = SyncSessionState.ResponderDone("Update sent to $peerName")
                        return
                    }
                }
            }
            if (handleLinkedBoundary(connection, hello, localLinked, initiator = false)) return

            // The initiator's user may still be choosing how to resolve conflicts.
            _sessionState.value = SyncSessionState.ResponderWaiting
            // No conflict details ever reach the responder. It only sees the plan and then the
            // merged patches.
            val plan = connection.expect<PlanMessage>(peerName)
            // The minimum of 1 avoids dividing by zero. Example: 3 pushes and 2 pulls give 5, so
            // two handled items show 40 %.
            val total = maxOf(1, plan.pushCount + plan.pullSongIds.size)
            // Entries are keyed by direction and id, so the metadata, audio and video messages for
            // one song count once per direction.
            val handled = mutableSetOf<String>()
            val byId = songs.associateBy { it.id }
            val patches = mutableListOf<MetadataPatchMessage>()
            val tmpAudio = mutableMapOf<String, File>()
            val tmpVideo = mutableMapOf<String, File>()
            var sent = 0
            // Requests and pushes are served in whatever order they arrive until DONE. `next`
            // turns a peer cancel, a peer error or a closed connection into an exception.
            while (true) {
                when (val msg = connection.next(peerName)) {
                    is RequestMetadataMessage -> {
                        // The initiator asks for metadata only for songs that are new to it, so an
                        // unknown id here is a protocol error.
                        val song = byId[msg.songId] ?: throw SyncProtocolException("Unknown song ${msg.songId}")
                        // `sent` counts only metadata replies, which are the songs new to the
                        // initiator, and becomes the "sent" figure in the summary.
                        handled += "pull:${msg.songId}"; sent++
                        publishSendingState(hello, song, handled.size * 100 / total)
                        connection.send(song.toMetadataPatch(tagsMap[song.id].orEmpty(), jumpMap[song.id].orEmpty()))
                    }
                    is RequestAudioMessage -> {
                        val song = byId[msg.songId]
                        handled += "pull:${msg.songId}"
                        // An unknown song is answered with a skip, which the initiator's `when`
                        // accepts.
                        if (song == null) connection.send(SkipAudioMessage(msg.songId)) else {
                            publishSendingState(hello, song, handled.size * 100 / total)
                            sendAudioFile(connection, song)
                        }
                    }
                    is RequestVideoMessage -> {
                        val song = byId[msg.songId]
                        handled += "pull:${msg.songId}"
                        if (song == null) connection.send(SkipVideoMessage(msg.songId)) else {
                            publishSendingVideoState(hello, song, handled.size * 100 / total)
                            sendVideoFile(connection, song)
                        }
                    }
                    is MetadataPatchMessage -> {
                        handled += "push:${msg.songId}"
                        // Patches are collected and written together at commit. Nothing touches
                        // the database during transfer.
                        patches += msg
                    }
                    is AudioStartMessage -> {
                        // The title comes from the latest patch for this song. A start message
                        // with no earlier patch throws `NoSuchElementException`, which
                        // `failSession` reports.
                        publishReceivingAudioState(hello, patches.last { it.songId == msg.songId }, handled.size * 100 / total)
                        receiveAudioFile(connection, msg.songId, msg.sizeBytes)?.let { tmpAudio[msg.songId] = it }
                    }
                    is VideoStartMessage -> {
                        publishReceivingVideoState(hello, patches.last { it.songId == msg.songId }, handled.size * 100 / total)
                        receiveVideoFile(connection, msg.songId, msg.ext, msg.sizeBytes)?.let { tmpVideo[msg.songId] = it }
                    }
                    is SkipAudioMessage, is SkipVideoMessage -> Log.d(TAG, "$peerName skipped ${msg.type}")
                    is DoneMessage -> break
                    else -> throw SyncProtocolException("Unexpected ${msg.type}")
                }
            }
            _sessionState.value = SyncSessionState.ResponderSyncing(peerName, 100, "Saving changes")
            // Decisions are empty because the initiator's merged patches already contain the
            // chosen values.
            commitChanges(patches, tmpAudio, tmpVideo, emptyList(), byId, tagsMap)
            syncDeviceDao.upsert(SyncDevice(hello.deviceId, peerName, System.currentTimeMillis()))
            // The received count is the patches for songs that this device did not have before the
            // sync.
            val summary = buildSummary(patches.count { it.songId !in byId }, tmpAudio.size, sent, tmpVideo.size)
            // Sent only after the commit, so the initiator's final `expect` waits until the
            // responder has saved.
            connection.send(DoneMessage(summary))
            _sessionState.value = SyncSessionState.ResponderDone(summary)
        } catch (e: Exception) {
            failSession(connection, peerName, e)
        } finally {
            // Unless cancelSession() took it to tell the peer, the connection ends here.
            if (activeConnection === connection) {
                activeConnection = null
                connection.close()
            }
        }
    }

    /** Ends a failed session: the peer gets the reason and the user an error to retry from. */
    private suspend fun failSession(connection: SyncConnection, peerName: String, e: Exception) {
        // A cancelled session ends quietly; cancelSession() has already set Idle.
        currentCoroutineContext().ensureActive()
        Log.e(TAG, "Sync with $peerName failed", e)
        // The send is wrapped because the connection may already be broken, and the local error
        // must still be shown.
        runCatching { connection.send(ErrorMessage(e.message ?: "Sync failed")) }
        _sessionState.value = SyncSessionState.Error("Sync with $peerName failed: ${e.message}")
    }

    /** This device's HELLO: identity, build, every song's metadata and which media files it holds. */
    private fun helloFor(
        songs: List<Song>,
        tagsMap: Map<String, List<String>>,
        jumpMap: Map<String, List<JumpPoint>>,
        linked: Boolean,
    ): HelloMessage {
        // Fingerprints are computed here only to derive the two media-availability maps. The peer
        // computes its own fingerprints from the patches.
        val fingerprints = songs.map { computeFingerprint(it, tagsMap[it.id].orEmpty(), jumpMap[it.id].orEmpty()) }
        // `boundaryVersion` and `accountLinked` feed the peer's `LinkedLanBoundary.mode` decision.
        // Songs travel as full patches so that the peer can both fingerprint them and show
        // conflict details.
        return HelloMessage(
            versionCode = myVersionCode,
            versionName = myVersionName,
            deviceName = myNickname,
            deviceId = myDeviceId,
            songs = songs.map { it.toMetadataPatch(tagsMap[it.id].orEmpty(), jumpMap[it.id].orEmpty()) },
            audioAvailability = fingerprints.associate { it.songId to it.hasAudioFile },
            videoAvailability = fingerprints.associate { it.songId to it.hasVideoFile },
            boundaryVersion = 1,
            accountLinked = linked,
        )
    }

    /** The peer's next message; a closed connection, or a cancel or error from the peer, ends the session. */
    private suspend fun SyncConnection.next(peerName: String): SyncMessage = when (val msg = receive()) {
        // A null from `receive` means the connection closed.
        null -> throw SyncProtocolException("Lost the connection to $peerName")
        is CancelMessage -> throw SyncProtocolException(
            if (msg.reason == "declined") "$peerName declined the sync request" else "$peerName cancelled the sync")
        is ErrorMessage -> throw SyncProtocolException("$peerName reported: ${msg.reason}")
        else -> msg
    }

    /**
     * Marked `reified` so that the cast checks against `T` at runtime. Example:
     * `expect<PlanMessage>` receiving a DONE throws "Expected PlanMessage but got <type>".
     */
    private suspend inline fun <reified T : SyncMessage> SyncConnection.expect(peerName: String): T {
        val msg = next(peerName)
        return msg as? T ?: throw SyncProtocolException("Expected ${T::class.simpleName} but got ${msg.type}")
    }

    // ── Sync Plan ─────────────────────────────────────────────────────────────

    private fun buildPlan(
        diff: SyncDiff,
        decisions: List<SyncDecision>,
        localSongMap: Map<String, Song>,
        localTagsMap: Map<String, List<String>>,
        peerFpMap: Map<String, SongFingerprint>,
        localFpMap: Map<String, SongFingerprint>
    ): SyncPlan {
        val pushItems = mutableListOf<SyncPushItem>()
        val pullItems = mutableListOf<SyncPullItem>()

        // New songs on local: push metadata + any files
        for (fp in diff.newOnLocal) {
            // The fingerprint's file flags decide whether the push carries audio and video along
            // with the metadata.
            pushItems.add(SyncPushItem(fp.songId, fp.hasAudioFile, fp.hasVideoFile))
        }

        // New songs on peer: pull metadata + any files
        for (fp in diff.newOnPeer) {
            pullItems.add(SyncPullItem(fp.songId, fp.hasAudioFile, fp.hasVideoFile))
        }

        // Ids of songs whose metadata conflicts
        val conflictIds = diff.conflicts.map { it.first.songId }.toSet()

        // Songs known on both sides
        for (songId in localFpMap.keys intersect peerFpMap.keys) {
            val localFp = localFpMap[songId] ?: continue
            val peerFp = peerFpMap[songId] ?: continue

            // We push audio if local has it and peer doesn't; pull audio if peer has it and local doesn't.
            val sendAudio = localFp.hasAudioFile && !peerFp.hasAudioFile
            val receiveAudio = !localFp.hasAudioFile && peerFp.hasAudioFile
            val sendVideo = localFp.hasVideoFile && !peerFp.hasVideoFile
            val receiveVideo = !localFp.hasVideoFile && peerFp.hasVideoFile

            // Push conflicting songs for the resolution, and any file the peer lacks
            if (songId in conflictIds || sendAudio || sendVideo) {
                pushItems.add(SyncPushItem(songId, sendAudio, sendVideo))
            }
            // Pull any file the initiator lacks
            if (receiveAudio || receiveVideo) {
                // Pulls carry no metadata request for known songs. The initiator builds their
                // merged patch itself.
                pullItems.add(SyncPullItem(songId, receiveAudio, receiveVideo))
            }
        }

        return SyncPlan(pushItems = pushItems, pullItems = pullItems)
    }

    // ── Conflict Details ──────────────────────────────────────────────────────

    private fun buildConflictDetails(
        diff: SyncDiff,
        localSongMap: Map<String, Song>,
        localTagsMap: Map<String, List<String>>,
        peerSongMap: Map<String, MetadataPatchMessage>
    ): List<SongConflict> {
        // Conflicts whose song is missing from the local map are dropped.
        return diff.conflicts.mapNotNull { (localFp, peerFp) ->
            val song = localSongMap[localFp.songId] ?: return@mapNotNull null
            // A missing peer patch makes every peer field fall back to the local value or to
            // empty.
            val patch = peerSongMap[peerFp.songId]
            SongConflict(
                songId = song.id,
                songTitle = song.title,
                localTitle = song.title,
                peerTitle = patch?.title ?: song.title, // fallback if the peer patch is missing
                localArtist = song.artist,
                peerArtist = patch?.artist,
                localPitch = song.pitchSemitones,
                peerPitch = patch?.pitchSemitones ?: song.pitchSemitones,
                localSpeed = song.speedPercent,
                peerSpeed = patch?.speedPercent ?: song.speedPercent,
                localLyricsPreview = song.lyrics?.take(200) ?: "",
                peerLyricsPreview = patch?.lyrics?.take(200) ?: "",
                localTags = localTagsMap[song.id] ?: emptyList(),
                peerTags = patch?.tagNames ?: emptyList(),
                fields = ConflictFields(
                    metaDiffers = localFp.metaHash != peerFp.metaHash,
                    pitchDiffers = localFp.pitchHash != peerFp.pitchHash,
                    lyricsDiffers = localFp.lyricsHash != peerFp.lyricsHash,
                    tagsDiffers = localFp.tagsHash != peerFp.tagsHash,
                    jumpPointsDiffers = localFp.jumpPointsHash != peerFp.jumpPointsHash
                )
            )
        }
    }

    // ── Merged Patch Builder ──────────────────────────────────────────────────

    private fun buildMergedPatch(
        local: Song,
        localTags: List<String>,
        localJumpPoints: List<JumpPoint>,
        peer: MetadataPatchMessage?,
        decision: SyncDecision
    ): MetadataPatchMessage {
        // Start from local as base
        val title = if (decision.metaChoice == SyncChoice.KEEP_PEER) peer?.title ?: local.title else local.title
        // `metaChoice` decides both title and artist, and `pitchChoice` decides both pitch and
        // speed. When `KEEP_PEER` meets a missing peer value, the local value is used.
        val artist = if (decision.metaChoice == SyncChoice.KEEP_PEER) peer?.artist ?: local.artist else local.artist
        val pitch = if (decision.pitchChoice == SyncChoice.KEEP_PEER) peer?.pitchSemitones ?: local.pitchSemitones else local.pitchSemitones
        val speed = if (decision.pitchChoice == SyncChoice.KEEP_PEER) peer?.speedPercent ?: local.speedPercent else local.speedPercent
        val lyrics = if (decision.lyricsChoice == SyncChoice.KEEP_PEER) peer?.lyrics ?: local.lyrics else local.lyrics
        val lyricsSource = if (decision.lyricsChoice == SyncChoice.KEEP_PEER) peer?.lyricsSource ?: local.lyricsSource else local.lyricsSource

        // Tags
        val tagNames = when (decision.tagsChoice) {
            // Example: local [a, b] and peer [b, c] with `MERGE_UNION` give [a, b, c], with local
            // order first. The `when` has no `else`, so these three cases are every `SyncChoice`
            // value.
            SyncChoice.KEEP_LOCAL -> localTags
            SyncChoice.KEEP_PEER -> peer?.tagNames ?: emptyList()
            SyncChoice.MERGE_UNION -> (localTags + (peer?.tagNames ?: emptyList())).distinct()
        }

        // Jump points
        val localJpData = localJumpPoints.map { JumpPointData(it.positionMs, it.label) }
        val peerJpData = peer?.jumpPoints ?: emptyList()
        val jumpPoints = when (decision.jumpPointsChoice) {
            SyncChoice.KEEP_LOCAL -> localJpData
            SyncChoice.KEEP_PEER -> peerJpData
            // Deduplication by position keeps the local entry. Example: local (5000, "Verse") and
            // peer (5000, "V1") keep "Verse".
            SyncChoice.MERGE_UNION -> (localJpData + peerJpData).distinctBy { it.positionMs }
        }

        // Fields without a choice are taken from local: `addedAt`, duration, url and sort order.
        // Play data merges: local 4 and peer 7 plays give 7, and the later non-null `lastPlayedAt`
        // wins.
        return MetadataPatchMessage(
            songId = local.id,
            title = title,
            artist = artist,
            pitchSemitones = pitch,
            lyrics = lyrics,
            lyricsSource = lyricsSource,
            tagNames = tagNames,
            addedAt = local.addedAt,
            durationSec = local.durationSec,
            url = local.url,
            playCount = maxOf(local.playCount, peer?.playCount ?: 0),
            lastPlayedAt = listOfNotNull(local.lastPlayedAt, peer?.lastPlayedAt).maxOrNull(),
            sortOrder = local.sortOrder,
            jumpPoints = jumpPoints,
            speedPercent = speed
        )
    }

    // ── Responder State Helpers ───────────────────────────────────────────────

    private fun publishReceivingAudioState(hello: HelloMessage, patch: MetadataPatchMessage, progressPct: Int) {
        // The four responder helpers differ only in their status line. Each replaces the whole
        // `ResponderSyncing` state.
        _sessionState.value = SyncSessionState.ResponderSyncing(
            initiatorName = hello.deviceName,
            progressPct = progressPct,
            statusLine = "Receiving ${patch.title}"
        )
    }

    private fun publishReceivingVideoState(hello: HelloMessage, patch: MetadataPatchMessage, progressPct: Int) {
        _sessionState.value = SyncSessionState.ResponderSyncing(
            initiatorName = hello.deviceName,
            progressPct = progressPct,
            statusLine = "Receiving video ${patch.title}"
        )
    }

    private fun publishSendingState(hello: HelloMessage, song: Song, progressPct: Int) {
        _sessionState.value = SyncSessionState.ResponderSyncing(
            initiatorName = hello.deviceName,
            progressPct = progressPct,
            statusLine = "Sending ${song.title}"
        )
    }

    private fun publishSendingVideoState(hello: HelloMessage, song: Song, progressPct: Int) {
        _sessionState.value = SyncSessionState.ResponderSyncing(
            initiatorName = hello.deviceName,
            progressPct = progressPct,
            statusLine = "Sending video ${song.title}"
        )
    }

    private companion object {
        private const val TAG = "SyncRepository"
    }

    /**
     * Reaches the cloud account repository, the database and the personal sync repository through
     * the application object.
     */
    private val app get() = context.applicationContext as PitchPlayApp

    /**
     * Writes the merged result of each resolved conflict into the local library.
     * Conflicts without a decision, or whose decision keeps everything local, are skipped.
     */
    private suspend fun applyConflictResolutionsLocally(
        diff: SyncDiff,
        decisions: List<SyncDecision>,
        localById: Map<String, Song>,
        localTagsBySongId: Map<String, List<String>>,
        peerPatchesByPeerSongId: Map<String, MetadataPatchMessage>,
    ) {
        // The check is repeated at write time, because the account could become linked while the
        // user was choosing. The exception ends the session through `failSession`.
        if (linkedLibrary()) {
            throw IllegalStateException("Account boundary changed; use private sync or explicit share/import")
        }
        diff.conflicts.forEach { (lf, _) ->
            val song = localById[lf.songId] ?: return@forEach
            val decision = decisions.find { it.songId == lf.songId } ?: return@forEach
            // A decision that keeps every field local changes nothing, so the song is skipped.
            val keepsAllLocal = decision.metaChoice == SyncChoice.KEEP_LOCAL &&
                decision.pitchChoice == SyncChoice.KEEP_LOCAL &&
                decision.lyricsChoice == SyncChoice.KEEP_LOCAL &&
                decision.tagsChoice == SyncChoice.KEEP_LOCAL &&
                decision.jumpPointsChoice == SyncChoice.KEEP_LOCAL
            if (keepsAllLocal) return@forEach

            val peerPatch = peerPatchesByPeerSongId[lf.songId]
            val existingTags = localTagsBySongId[song.id] ?: emptyList()
            // Jump points are read from the repository at this moment rather than from the
            // session's snapshot map.
            val mergedPatch = buildMergedPatch(song, existingTags, songRepository.getJumpPoints(song.id), peerPatch, decision)
            val mergedSongId = mergedPatch.songId

            // Each field is written through its own repository call. Null lyrics are stored as an
            // empty string, and speed only when the patch has one.
            songRepository.updateMetadata(mergedSongId, mergedPatch.title, mergedPatch.artist)
            songRepository.updatePitch(mergedSongId, mergedPatch.pitchSemitones)
            mergedPatch.speedPercent?.let { songRepository.updateSpeed(mergedSongId, it) }
            songRepository.updateLyrics(mergedSongId, mergedPatch.lyrics ?: "", mergedPatch.lyricsSource)
            Log.d(TAG, "applyLocal conflict ${song.id}: existing=$existingTags -> merged=${mergedPatch.tagNames} (tagsChoice=${decision.tagsChoice})")
            // `setTagsForSong` receives the previous tags alongside the merged ones.
            songRepository.setTagsForSong(mergedSongId, mergedPatch.tagNames, existingTags)
            songRepository.setJumpPoints(mergedSongId, mergedPatch.jumpPoints.map { JumpPoint(songId = mergedSongId, positionMs = it.positionMs, label = it.label) })
        }
    }

    // Checks the linked library for private ownership from the cloud account state and the scopes of the stored sync bindings.
    private suspend fun linkedLibrary(): Boolean {
        // Reads the current account state, so the answer can differ between the HELLO and the
        // commit checks.
        val account = app.cloudAccountRepository.state.value
        return LinkedLanBoundary.hasPrivateOwnership(
            account.boundUserId,
            account.status == CloudAccountRepository.Status.STORAGE_LOCKED,
            app.database.cloudSyncDao().bindings().map { binding -> binding.scope },
        )
    }

    /**
     * Completed by `confirmLinkedMedia`. Null means the user cancelled the selection.
     */
    private var linkedMediaDeferred: CompletableDeferred<Set<String>?>? = null

    /**
     * Apply the LAN-local [LinkedLanBoundary] rules once both peers' HELLO identities are known.
     * Returns true when this method owns the terminal outcome ([LinkedLanBoundary.Mode.SHARE_IMPORT]
     * or [LinkedLanBoundary.Mode.MEDIA]) so callers cannot continue into archive sync.
     */
    private suspend fun handleLinkedBoundary(
        conn: SyncConnection,
        peer: HelloMessage,
        localLinked: Boolean,
        initiator: Boolean,
    ): Boolean {
        // The mode depends on both sides' linked flags and the peer's boundary version. `LEGACY`
        // lets the normal archive sync continue.
        when (LinkedLanBoundary.mode(localLinked, peer.accountLinked, peer.boundaryVersion)) {
            LinkedLanBoundary.Mode.LEGACY -> return false
            LinkedLanBoundary.Mode.SHARE_IMPORT -> {
                // The peer's `next` reports this reason as "cancelled the sync". This side shows
                // that an explicit share or import is needed.
                conn.send(CancelMessage("explicit_share_import_required"))
                conn.close()
                _sessionState.value = SyncSessionState.LegacyShareRequired(peer.deviceName)
                return true
            }
            LinkedLanBoundary.Mode.MEDIA -> {
                // Private metadata stays on personal sync; only matching local media is described,
                // offered to the user for selection and then transferred.
                val userId = app.cloudAccountRepository.state.value.boundUserId
                    ?: error("Sign in before selecting linked media")
                val personal = app.personalSyncRepository
                val dao = app.database.cloudSyncDao()
                val server = "https://sync.pitchplay.example"; val space = "private"
                // The binding generation is captured once here. The guard compares against it
                // before each file, so any server history change stops the transfer.
                val binding = dao.binding(server, userId, space)?.generation
                    ?: error("Synchronize the private library before LAN media transfer")
                val descriptors = mutableListOf<LanMediaFile>()
                val choices = mutableListOf<LanMediaChoice>()
                for (song in songRepository.getAllSongs()) {
                    // Only songs whose shadow row has sync enabled are offered.
                    if (dao.shadow(server, userId, space, "song", song.id)?.syncEnabled != true) continue
                    for ((role, media) in personal.serverMediaReferences(song.id)) {
                        val path = if (role == "audio") song.audioPath else song.videoPath
                        val file = path?.takeIf { it.isNotBlank() }?.let(::File)
                        // A file is eligible only if it exists and its size and SHA-256 both equal
                        // the server reference. Example: a local file of 4,000,000 bytes with a
                        // different hash is listed, but ineligible and without a file.
                        val eligible = file?.isFile == true && file.length() == media.bytes &&
                            LinkedLanBoundary.sha(file) == media.sha256
                        val d = LinkedMediaDescriptor(song.id, role, media.sha256, media.bytes, eligible)
                        descriptors += LanMediaFile(d, if (eligible) file else null)
                        choices += LanMediaChoice(LinkedLanBoundary.key(d), song.title, role, eligible)
                    }
                }
                // Wait for platform UI consent; declining cancels before any byte transfer.
                linkedMediaDeferred = CompletableDeferred()
                // Every reference is listed, including ineligible ones, and the eligible flag is
                // shown with it.
                _sessionState.value = SyncSessionState.LinkedMediaConsent(peer.deviceName, choices)
                val selected = linkedMediaDeferred!!.await()
                linkedMediaDeferred = null
                if (selected == null) {
                    conn.send(CancelMessage("media_selection_cancelled")); conn.close()
                    _sessionState.value = SyncSessionState.Idle; return true
                }
                // `require` throws `IllegalArgumentException` if the selection holds a key that
                // was never offered.
                require(selected.all { key -> choices.any { it.key == key } })
                val files = descriptors.filter { LinkedLanBoundary.key(it.descriptor) in selected }
                _sessionState.value = if (initiator) SyncSessionState.InitiatorTransferring(
                    "Selected matching media", 0, files.size, direction = "Linked media")
                else SyncSessionState.ResponderSyncing(peer.deviceName, -1,
                    "Transferring selected matching media; private metadata stays unchanged")
                // The transfer gets the connection, this side's role, a receive directory under
                // `filesDir`, the guard to run before each file, and the attach step for each
                // received file.
                val media = LinkedLanMedia(conn, initiator, File(context.filesDir, "linked-lan-media"),
                    { d -> guardLinkedBoundary(userId, dao, server, space, binding, personal, d) } ) { descriptor, file ->
                        // Each received file, already rechecked by the guard, is attached to the
                        // private library under the generation read at session start.
                        personal.attachDownloadedMedia(
                            userId,
                            descriptor.songId,
                            descriptor.role,
                            PersonalMediaReference(descriptor.sha256, descriptor.bytes),
                            file.absolutePath,
                            binding
                        )
                    }
                // The count is the number of files transferred. The connection is closed here, so
                // callers must not continue.
                val transferred = media.exchange(files)
                conn.close()
                _sessionState.value = if (initiator) SyncSessionState.InitiatorDone(
                    "$transferred matching media file(s) transferred; private metadata remains on personal sync")
                else SyncSessionState.ResponderDone(
                    "$transferred matching media file(s) transferred; private metadata remains on personal sync")
                return true
            }
        }
    }

    // Checks that the account, binding generation, song shadow and server media reference
    // still match the linked media before a transfer goes on.
    private suspend fun guardLinkedBoundary(
        userId: String,
        syncDao: CloudSyncDao,
        server: String,
        space: String,
        generation: String,
        personalSyncRepository: PersonalSyncRepository,
        descriptor: LinkedMediaDescriptor
    ) {
        // The same user must still be bound, and the account must be `SIGNED_IN` or `OFFLINE`.
        // Every failed check throws, which ends the session.
        val snapshot = app.cloudAccountRepository.state.value
        if (snapshot.boundUserId != userId ||
            snapshot.status !in setOf(
                CloudAccountRepository.Status.SIGNED_IN,
                CloudAccountRepository.Status.OFFLINE
            )
        ) error("Account authorization changed")
        // A changed generation means the server history moved since the selection was built.
        val binding = syncDao.binding(server, userId, space)
        if (binding?.generation != generation) error("Server history changed; reconcile before transfer")
        val shadow = syncDao.shadow(
            server,
            userId,
            space,
            "song",
            descriptor.songId
        )
        if (shadow == null || !shadow.syncEnabled) error("Song transfer was paused")
        // The server reference for this role must still match the descriptor's hash and size
        // exactly.
        val references = personalSyncRepository.serverMediaReferences(descriptor.songId)
        if (references[descriptor.role] !=
            PersonalMediaReference(descriptor.sha256, descriptor.bytes)
        ) error("Selected media reference changed")
    }

    /**
     * The base APK plus any split APKs, with missing or empty files dropped. It decides both
     * whether an upgrade can be offered and what `doSendApk` sends.
     */
    private fun ownApkFiles(): List<File> = (listOf(File(context.applicationInfo.sourceDir)) +
        context.applicationInfo.splitSourceDirs.orEmpty().map(::File))
        .filter { it.exists() && it.length() > 0L }

    // ── APK related ───────────────────────────────────────────────────────────

    // Sends the app's own APK file(s) through `conn`: a start message with version and
    // total size, then for each file a part start, its contents as Base64 chunks and a
    // part end carrying the file's SHA-256, updating the transfer progress as chunks go
    // out, and finally an end message.
    private suspend fun doSendApk(conn: SyncConnection) {
        // The version is read again from the package manager rather than from the fields set in
        // `enterAvailableMode`.
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = pi.longVersionCode.toInt()
        val versionName = pi.versionName ?: "?"

        val files = ownApkFiles()
        val totalApkBytes = files.sumOf { it.length() }
        // The part count tells the receiver how many part sequences to read.
        conn.send(ApkStartMessage(versionCode, versionName, totalApkBytes, files.size))

        var sent = 0L
        files.forEachIndexed { index, f ->
            conn.send(ApkPartStartMessage("$index-${f.name}", f.length()))
            var seq = 0
            val buf = ByteArray(CHUNK_SIZE)
            FileInputStream(f).buffered(CHUNK_SIZE).use { fis ->
                var len: Int
                while (fis.read(buf).also { len = it } != -1) {
                    // `copyOf(len)` keeps a short final read from sending stale bytes left from
                    // the previous chunk.
                    val chunk = Base64.encodeToString(buf.copyOf(len), Base64.NO_WRAP)
                    conn.send(ApkChunkMessage(seq++, chunk))
                    sent += len
                    // The percentage covers all parts combined. Example: 3,000,000 of 12,000,000
                    // bytes sent gives 25.
                    val pct = if (totalApkBytes > 0) (sent * 100 / totalApkBytes).toInt() else 0
                    _sessionState.value = SyncSessionState.ApkTransferring(pct)
                }
            }
            // The hash reads the file a second time after streaming. The receiver compares it with
            // its own written copy.
            conn.send(ApkPartEndMessage(sha256File(f)))
        }

        conn.send(ApkEndMessage())
    }

    /**
     * Receives the APK parts into temporary files, checks the SHA-256 of each part and hands
     * them to [installApks]. On failure the parts received so far are deleted.
     */
    private suspend fun doReceiveApk(conn: SyncConnection, start: ApkStartMessage) {
        val partFiles = mutableListOf<Pair<String, File>>()
        try {
            _sessionState.value = SyncSessionState.ApkTransferring(0)
            var totalBytesDownloaded = 0L
            for (i in 0 until start.partCount) {
                // Raw `receive` is used instead of `next`, so a peer cancel or error appears as an
                // "Expected … but got" failure.
                val partStartMsg = conn.receive() ?: throw SyncProtocolException("Connection closed while waiting for ${ApkPartStartMessage::class.simpleName}")
                val partStart = partStartMsg as? ApkPartStartMessage ?: throw SyncProtocolException("Expected ${ApkPartStartMessage::class.simpleName} but got ${partStartMsg.type}")
                // The random prefix keeps temp names unique. The rest of the name comes from the
                // peer.
                val tempFile = File(context.cacheDir, "${UUID.randomUUID()}-${partStart.name}.apk.tmp")
                // Rejects part names whose canonical path leaves the cache directory, for example
                // through separators or "..".
                if (tempFile.canonicalFile.parentFile != context.cacheDir.canonicalFile) {
                    throw SyncProtocolException("Invalid APK part name")
                }
                FileOutputStream(tempFile).use { out ->
                    var msg = conn.receive()
                    // Chunks are read until any other message arrives. A closed connection gives
                    // null, which fails the part-end check below.
                    while (msg is ApkChunkMessage) {
                        val bytes = Base64.decode(msg.data, Base64.NO_WRAP)
                        out.write(bytes)
                        totalBytesDownloaded += bytes.size
                        val progress = if (start.sizeBytes > 0) ((totalBytesDownloaded * 100) / start.sizeBytes).toInt() else 0
                        _sessionState.value = SyncSessionState.ApkTransferring(progress)
                        msg = conn.receive()
                    }
                    if (msg !is ApkPartEndMessage) throw SyncProtocolException("Expected apk_part_end")
                    out.flush()
                    val checksum = sha256File(tempFile)
                    if (checksum != msg.sha256) {
                        // The mismatched file is deleted here because it is not yet in
                        // `partFiles`, the list the catch cleans up.
                        tempFile.delete(); throw SyncProtocolException("APK part SHA-256 mismatch")
                    }
                }
                partFiles.add(Pair(partStart.name, tempFile))
            }
            // Receive ApkEnd
            val endMsg = conn.receive() ?: throw SyncProtocolException("Connection closed while waiting for ${ApkEndMessage::class.simpleName}")
            if (endMsg !is ApkEndMessage) throw SyncProtocolException("Expected ${ApkEndMessage::class.simpleName} but got ${endMsg.type}")
            // Installation starts only after every part has passed its hash check and the end
            // message has arrived.
            installApks(partFiles)
        } catch (e: Exception) {
            // Deletes the parts received so far, then rethrows so that the session reports the
            // failure.
            partFiles.forEach { runCatching { it.second.delete() } }
            throw e
        }
    }

    /**
     * Runs on the main thread for the package manager and install-session calls. The permission
     * wait suspends without blocking it.
     */
    private suspend fun installApks(parts: List<Pair<String, File>>) = withContext(Dispatchers.Main) {
        val pm = context.packageManager

        // Request install permission if needed, then wait for result
        if (!pm.canRequestPackageInstalls()) {
            // Shows the permission prompt. `recheckInstallPermission`, `confirmPermissionGranted`
            // or `denyInstallPermission` completes the deferred.
            _sessionState.value = SyncSessionState.NeedsInstallPermission
            val deferred = CompletableDeferred<Boolean>()
            permissionDeferred = deferred
            val granted = deferred.await()
            // Permission is checked again after the await, so a true result alone is not enough.
            if (!granted || !pm.canRequestPackageInstalls()) {
                throw SyncProtocolException("Install permission not granted")
            }
        }

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = pm.packageInstaller.createSession(params)
        try {
            // Each part is copied into the installer session under its own name, and `fsync`
            // flushes it before the next part.
            pm.packageInstaller.openSession(sessionId).use { session ->
                parts.forEach { (name, file) ->
                    session.openWrite(name, 0, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                }
                val callbackIntent = Intent(context, InstallConfirmActivity::class.java)
                // `FLAG_MUTABLE` on Android 12 and later lets the installer add its status extras
                // to the callback intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val options = ActivityOptions.makeBasic().apply {
                    // On Android 14 and later the pending intent's creator allows a background
                    // activity start, so the confirmation activity can open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        )
                    }
                }
                // The session id is used as the request code, giving each install its own pending
                // intent.
                val callbackPi = PendingIntent.getActivity(context, sessionId, callbackIntent, flags,
                    options.toBundle())
                Log.i(TAG, "Committing PackageInstaller session $sessionId (API ${Build.VERSION.SDK_INT})")
                // The install result arrives later through `InstallConfirmActivity`. This method
                // returns right after the commit.
                session.commit(callbackPi.intentSender)
            }
        } finally {
            // Delete the APK part files whether or not the install session succeeded
            parts.forEach { (_, file) -> runCatching { file.delete() } }
        }
    }

    private suspend fun sendAudioFile(
        conn: SyncConnection,
        song: Song,
        onProgress: ((Int) -> Unit)? = null,
    ) {
        val audioFile = File(song.audioPath)
        // A missing or empty file is answered with a skip, which both receiving sides accept.
        if (!audioFile.exists() || audioFile.length() == 0L) {
            conn.send(SkipAudioMessage(songId = song.id))
            return
        }
        // The hash is computed before streaming and sent in the end message for the receiver to
        // check.
        val sha256 = sha256File(audioFile)
        val fileSize = audioFile.length()
        conn.send(AudioStartMessage(songId = song.id, sizeBytes = fileSize))
        var bytesSent = 0L
        var chunkIdx = 0
        BufferedInputStream(audioFile.inputStream(), CHUNK_SIZE).use { stream ->
            val buf = ByteArray(CHUNK_SIZE)
            var read: Int
            while (stream.read(buf).also { read = it } != -1) {
                val data = buf.copyOf(read)
                conn.send(AudioChunkMessage(songId = song.id, seq = chunkIdx,
                    data = Base64.encodeToString(data, Base64.NO_WRAP)))
                chunkIdx++
                bytesSent += read
                // Progress is reported per chunk only when a callback was given and the size is
                // above zero.
                if (fileSize > 0 && onProgress != null) {
                    onProgress((bytesSent * 100L / fileSize).toInt())
                }
            }
        }
        conn.send(AudioEndMessage(songId = song.id, sha256 = sha256))
    }

    private suspend fun receiveAudioFile(
        conn: SyncConnection,
        songId: String,
        expectedSize: Long = 0L,
        onProgress: ((percent: Int) -> Unit)? = null,
    ): File? {
        val audioDir = File(context.filesDir, "audio").apply { mkdirs() }
        // The temp name is fixed as `<songId>.m4a.tmp`, and `commitChanges` later moves it to
        // `<songId>.m4a`.
        val file = File(audioDir, "$songId.m4a.tmp")
        // When the song id would place the file outside the audio directory, the incoming chunks
        // and the following non-chunk message are read and dropped.
        if (!file.canonicalFile.toPath().startsWith(audioDir.canonicalFile.toPath())) {
            Log.w(TAG, "Rejected audio path for $songId")
            var skipped = conn.receive()
            while (skipped is AudioChunkMessage) {
                skipped = conn.receive()
            }
            return null
        }
        var bytesReceived = 0L

        FileOutputStream(file).use { fos ->
            var msg = conn.receive()
            var chunksReceived = 0
            while (msg is AudioChunkMessage) {
                // An unexpected sequence number is only logged. The bytes are still appended in
                // arrival order.
                if (msg.seq != chunksReceived) {
                    Log.w(TAG, "Out-of-order chunk for $songId")
                }
                val bytes = Base64.decode(msg.data, Base64.NO_WRAP)
                fos.write(bytes)
                bytesReceived += bytes.size
                chunksReceived++
                if (expectedSize > 0 && onProgress != null) {
                    // Example: three full chunks (196,608 bytes) of an expected 400,000 give 49.
                    onProgress((bytesReceived * 100 / expectedSize).toInt())
                }
                msg = conn.receive()
            }

            // Any message other than the audio end message removes the partial file. That message
            // is consumed here.
            if (msg !is AudioEndMessage) {
                file.delete()
                return null
            }

            fos.flush()
            val actualSha = sha256File(file)
            if (actualSha != msg.sha256) {
                Log.e(TAG, "Audio SHA-256 mismatch for $songId")
                file.delete()
                return null
            }
        }

        return file
    }

    /**
     * Finds a finished video named after the song id with any extension, such as "abc.mp4" for id
     * "abc". The `listFiles` order is not specified, so with several matches the one returned can
     * be any of them.
     */
    private fun existingVideoFile(songId: String): File? {
        val videoDir = File(context.filesDir, "video")
        if (!videoDir.isDirectory) return null
        return videoDir.listFiles()
            ?.firstOrNull {
                it.isFile &&
                    !it.name.endsWith(".tmp") &&
                    it.nameWithoutExtension == songId &&
                    it.length() > 0L
            }
    }

    /**
     * Two repairs are made: a record pointing away from a file found on disk is updated to that
     * file, and a record whose path no longer exists is cleared. Each repair rereads the song in a
     * transaction and applies only if `videoPath` is unchanged, so concurrent edits win.
     */
    private suspend fun reconcileVideoPaths(songs: List<Song>): List<Song> =
        songs.map { song ->
            val discoveredFile = existingVideoFile(song.id)
            // True only when a non-blank path is recorded and nothing exists at it.
            val currentPathMissing = song.videoPath?.isNotBlank() == true &&
                !File(song.videoPath).exists()
            when {
                discoveredFile != null && song.videoPath != discoveredFile.absolutePath -> {
                    songRepository.inTransaction {
                        // A song deleted meanwhile keeps its snapshot in the returned list, and
                        // nothing is written.
                        val freshSong = songRepository.getSong(song.id) ?: return@inTransaction song
                        val updated = if (freshSong.videoPath == song.videoPath) {
                            freshSong.copy(videoPath = discoveredFile.absolutePath)
                        } else {
                            freshSong
                        }
                        if (updated != freshSong) {
                            songRepository.upsert(updated)
                        }
                        updated
                    }
                }
                discoveredFile == null && song.videoPath?.isNotBlank() == true && currentPathMissing -> {
                    songRepository.inTransaction {
                        val freshSong = songRepository.getSong(song.id) ?: return@inTransaction song
                        val updated = if (freshSong.videoPath == song.videoPath) {
                            freshSong.copy(videoPath = null)
                        } else {
                            freshSong
                        }
                        if (updated != freshSong) {
                            songRepository.upsert(updated)
                        }
                        updated
                    }
                }
                else -> song
            }
        }

    /**
     * Stream a song's video file to the peer, or tell it we have none. Reads the local path first,
     * then falls back to the on-disk conventional name in case the song record didn't cache the path.
     */
    private suspend fun sendVideoFile(conn: SyncConnection, song: Song, onProgress: ((Int) -> Unit)? = null) {
        val fromCache = song.videoPath?.takeIf { it.isNotBlank() }?.let { File(it) }
            ?.takeIf { it.exists() && it.length() > 0 }
        // The recorded path is used when it names a non-empty file. Otherwise the conventional
        // file in the video directory is used.
        val file = fromCache ?: existingVideoFile(song.id)
        if (file == null) {
            conn.send(SkipVideoMessage(song.id))
            return
        }
        // The extension travels in the start message so that the receiver names its file to match,
        // with `mp4` when the file has none.
        val ext = file.extension.ifBlank { "mp4" }
        val sha = sha256File(file)
        val totalSize = file.length()
        conn.send(VideoStartMessage(song.id, totalSize, ext))
        var seq = 0
        var sentBytes = 0L
        file.inputStream().buffered(CHUNK_SIZE).use { input ->
            val buf = ByteArray(CHUNK_SIZE)
            var read: Int
            while (input.read(buf).also { read = it } != -1) {
                conn.send(VideoChunkMessage(song.id, seq++, Base64.encodeToString(buf.copyOf(read), Base64.NO_WRAP)))
                sentBytes += read
                if (onProgress != null && totalSize > 0) {
                    onProgress(((sentBytes * 100L) / totalSize).toInt())
                }
            }
        }
        conn.send(VideoEndMessage(song.id, sha))
    }

    /**
     * Receives a video as a temporary file. Returns the file once its SHA-256 matches the sender's,
     * or null if the transfer was interrupted or the hash did not match.
     */
    private suspend fun receiveVideoFile(conn: SyncConnection, songId: String, ext: String, expectedSize: Long = 0, onProgress: ((Int) -> Unit)? = null): File? {
        val videoDir = File(context.filesDir, "video").apply { mkdirs() }
        val safeExt = ext.ifBlank { "mp4" }
        // The temp name is `<songId>.<ext>.tmp`. `commitChanges` strips `.tmp` to get the final
        // name.
        val outFile = File(videoDir, "$songId.$safeExt.tmp")
        if (!outFile.canonicalFile.toPath().startsWith(videoDir.canonicalFile.toPath())) {
            Log.e(TAG, "Video file name for $songId resolves outside the video directory")
            return null
        }

        outFile.outputStream().use { out ->
            var receivedSize = 0L
            var expectedSeq = 0
            while (true) {
                // Raw `receive`: a closed connection gives null, which falls into the `else`
                // branch and abandons the file.
                when (val msg = conn.receive()) {
                    is VideoChunkMessage -> {
                        // As with audio, an unexpected sequence number is only logged, and the
                        // data is still written.
                        if (msg.seq != expectedSeq) {
                            Log.w(TAG, "Out-of-order video chunk for $songId")
                        }
                        expectedSeq++
                        val bytes = Base64.decode(msg.data, Base64.NO_WRAP)
                        out.write(bytes)
                        receivedSize += bytes.size.toLong()
                        if (onProgress != null && expectedSize > 0) {
                            onProgress(((receivedSize * 100L) / expectedSize).toInt())
                        }
                    }
                    is VideoEndMessage -> {
                        out.flush()
                        // Verify SHA-256
                        val actualSha = sha256File(outFile)
                        // Only a verified file is returned and later committed. A mismatched file
                        // is deleted.
                        if (actualSha != msg.sha256) {
                            Log.e(TAG, "Video SHA-256 mismatch for $songId")
                            outFile.delete()
                            return null
                        }
                        return outFile
                    }
                    else -> {
                        // Got a different message type mid-stream. Abandon.
                        outFile.delete()
                        return null
                    }
                }
            }
        }
        return null
    }

    // Resolves a file name inside the given directory, or null if it would land elsewhere.
    private fun fileInDir(dir: File, name: String): File? {
        val file = File(dir, name)
        // The trailing separator keeps sibling directories with the same prefix out. Example: dir
        // `/x/audio` with name `../audio2/a` resolves to `/x/audio2/a`, which does not start with
        // `/x/audio/`.
        val basePath = dir.canonicalPath + File.separator
        return file.takeIf { it.canonicalPath.startsWith(basePath) }
    }

    // Moves a temp file into place, falling back to copy + delete when rename fails.
    private fun commitTmpFile(tmpFile: File, targetFile: File): Boolean {
        if (!tmpFile.exists()) return false
        // The target is deleted first because `renameTo` may fail when the target exists.
        if (targetFile.exists()) targetFile.delete()
        if (tmpFile.renameTo(targetFile)) return true
        // Returns false if the copy fails. The temp file is then left for `cleanupTempFiles`.
        return runCatching {
            tmpFile.copyTo(targetFile, overwrite = true)
            tmpFile.delete()
            true
        }.getOrDefault(false)
    }

    /** Commits the received temp files and writes the patched song metadata, tags and jump points. */
    private suspend fun commitChanges(
        songChanges: List<MetadataPatchMessage>,
        tmpAudioPaths: Map<String, File>,
        tmpVideoPaths: Map<String, File>,
        decisions: List<SyncDecision>,
        localSongs: Map<String, Song>,
        localTags: Map<String, List<String>>
    ) {
        // Repeated at commit time so that no archive data is written once the account boundary
        // applies.
        if (linkedLibrary()) {
            throw IllegalStateException("Account boundary changed; use private sync or explicit share/import")
        }
        val audioDir = File(context.filesDir, "audio").apply { mkdirs() }
        val videoDir = File(context.filesDir, "video").apply { mkdirs() }
        for ((songId, tmpFile) in tmpAudioPaths) {
            // Audio is committed to `<songId>.m4a`. An id that resolves outside the directory is
            // skipped.
            val targetFile = fileInDir(audioDir, "$songId.m4a") ?: continue
            commitTmpFile(tmpFile, targetFile)
        }
        val videoCommittedBySong = mutableMapOf<String, String>()
        for ((songId, tmpFile) in tmpVideoPaths) {
            // Example: `video/abc.webm.tmp` becomes `video/abc.webm`. Only successful moves are
            // recorded for the song's path.
            val finalName = tmpFile.path.removeSuffix(".tmp")
            val finalFile = File(finalName)
            if (commitTmpFile(tmpFile, finalFile)) {
                videoCommittedBySong[songId] = finalFile.absolutePath
            }
        }
        for (patch in songChanges) {
            val songId = patch.songId
            val local = localSongs[songId]

            val audioFile = fileInDir(audioDir, "$songId.m4a")
            // The audio path is the `<songId>.m4a` file when it exists, otherwise the local
            // record's path, otherwise an empty string.
            val audioPath = if (audioFile != null && audioFile.exists()) audioFile.absolutePath else local?.audioPath ?: ""

            // The video path comes from, in order: the file just committed, the local path if it
            // still exists, or any finished file named after the song.
            val videoPath = videoCommittedBySong[songId]
                ?: local?.videoPath?.takeIf { it.isNotBlank() && File(it).exists() }
                ?: existingVideoFile(songId)?.absolutePath

            // Every patched song is rebuilt whole. Metronome settings are not in the patch, so
            // they are kept from the local song, or default to 120 and "4/4" for new songs.
            // `lastModifiedAt` is the commit time.
            val song = Song(
                id = songId,
                url = patch.url,
                title = patch.title,
                artist = patch.artist,
                durationSec = patch.durationSec,
                pitchSemitones = patch.pitchSemitones,
                speedPercent = patch.speedPercent ?: localSongs[songId]?.speedPercent ?: 100,
                metronomeBpm = local?.metronomeBpm ?: 120,
                metronomeTimeSig = local?.metronomeTimeSig ?: "4/4",
                audioPath = audioPath,
                lyrics = patch.lyrics,
                lyricsSource = patch.lyricsSource,
                addedAt = patch.addedAt,
                lastPlayedAt = listOfNotNull(patch.lastPlayedAt, local?.lastPlayedAt).maxOrNull(),
                playCount = maxOf(patch.playCount, local?.playCount ?: 0),
                videoPath = videoPath,
                sortOrder = patch.sortOrder,
                lastModifiedAt = System.currentTimeMillis()
            )
            songRepository.upsert(song)
            val existingLocalTags = localTags[songId].orEmpty()
            val patchTags = patch.tagNames
            Log.d(TAG, "commit $songId: existing tags=$existingLocalTags -> patch=$patchTags")
            // Tags and jump points are replaced with the patch's lists after the song row exists.
            songRepository.setTagsForSong(songId, patchTags, existingLocalTags)
            songRepository.setJumpPoints(songId, patch.jumpPoints.map { jp ->
                JumpPoint(songId = songId, positionMs = jp.positionMs, label = jp.label)
            })
        }
    }

    /**
     * Only files with `.tmp` suffixes are removed, so committed media stays untouched.
     */
    private fun cleanupTempFiles() {
        File(context.filesDir, "audio").listFiles { f -> f.name.endsWith(".m4a.tmp") }?.forEach { it.delete() }
        File(context.filesDir, "video").listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
        context.cacheDir.listFiles { f -> f.name.endsWith(".apk.tmp") }?.forEach { it.delete() }
    }

    /**
     * Parts appear in the order received, sent, audio, video, skipping zeros. Example: (2, 1, 0,
     * 0) gives "2 song(s) received, 1 audio file(s) transferred". All zeros give "Libraries
     * already in sync".
     */
    private fun buildSummary(
        received: Int, audioReceived: Int, pushed: Int, videoReceived: Int = 0
    ): String = buildList {
        if (received > 0) add("$received song(s) received")
        if (pushed > 0) add("$pushed song(s) sent")
        if (audioReceived > 0) add("$audioReceived audio file(s) transferred")
        if (videoReceived > 0) add("$videoReceived video file(s) transferred")
    }.joinToString(", ").ifEmpty { "Libraries already in sync" }
}
