package com.evrario.pitchplay.data.sync

import android.content.Context
import android.content.Intent
import com.evrario.pitchplay.data.db.SyncDeviceDao
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.SongRepository
import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

enum class UpgradeChoice { INSTALL, SKIP, CANCEL }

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
    internal val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)
    val sessionState: StateFlow<SyncSessionState> = _sessionState.asStateFlow()

    // Intent for the PackageInstaller install confirmation; the UI observes this flow.
    private val _installConfirmIntent = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    val installConfirmIntent: SharedFlow<Intent> = _installConfirmIntent.asSharedFlow()

    // Devices found by the background discovery loop (resolved, ready to connect to).
    internal val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices.asStateFlow()

    private var sessionScope: CoroutineScope? = null
    private var availableScope: CoroutineScope? = null  // outer scope for advertise/discover
    private var responderJob: Job? = null               // server accept loop inside availableScope
    private var server: SyncServer? = null
    private var client: SyncClient? = null
    private var serverSocket: ServerSocket? = null

    private var upgradeDeferred: CompletableDeferred<UpgradeChoice>? = null
    private var resolutionsDeferred: CompletableDeferred<List<SyncDecision>>? = null
    private var approvalDeferred: CompletableDeferred<Boolean>? = null
    private var permissionDeferred: CompletableDeferred<Boolean>? = null
    private var linkedMediaDeferred: CompletableDeferred<Set<String>>? = null

    private var multicastLock: android.net.wifi.WifiManager.MulticastLock? = null

    /**
     * Enters Available mode: binds the server socket, acquires a MulticastLock,
     * starts advertising and discovery, and launches the client and responder loops.
     * Does nothing while a session is active; a finished session is torn down first.
     */
    fun enterAvailableMode() {
        if (availableScope != null) {
            // Already in Available mode — nothing to do.
            if (_sessionState.value is SyncSessionState.Available) return
            // A prior session finished (download/install done). Tear down sockets
            // so we can re-enter the loop cleanly without orphaned server/NSD state.
            if (_sessionState.value.isFinishedOrIdle()) {
                teardown()
            } else {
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
        availableScope = outerScope
        // Both fields point at the same scope, so cancelling availableScope in teardown() also
        // ends any session work launched in sessionScope.
        sessionScope = outerScope
        initiating = false

        val myId = AppPreferences.deviceId
        val myName = AppPreferences.deviceNickname.value
        val pm = context.packageManager
        val appInfo = pm.getPackageInfo(context.packageName, 0)
        // toInt() keeps only the low 32 bits of longVersionCode.
        val myVersionCode = appInfo.longVersionCode.toInt()
        // A missing versionName is advertised as "?".
        val myVersionName = appInfo.versionName ?: "?"

        val s = SyncServer(context)
        server = s
        val c = SyncClient(context)
        client = c

        // Bound first because the advertisement below needs its local port.
        val ss = s.bindServerSocket()
        serverSocket = ss

        val wm = context.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        val lock = wm.createMulticastLock("pitchplay_nsd")
        // Non-reference-counted, so the single release() in teardown() frees the lock however many
        // times acquire() ran on it.
        lock.setReferenceCounted(false)
        lock.acquire()
        multicastLock = lock
        android.util.Log.d("SyncRepository", "MulticastLock acquired")

        s.startAdvertising(ss.localPort, myName, myId, myVersionCode, myVersionName)
        c.startDiscovery(myId)

        _sessionState.value = SyncSessionState.Available(emptyList())
        outerScope.launch { runClientLoop(c, this@SyncRepository) }
        responderJob = outerScope.launch { runResponderLoop(s, ss, c, this@SyncRepository) }
    }

    /**
     * Start an outbound sync with a device currently in [discoveredDevices].
     * Cancels the server accept loop so only one connection attempt runs at a time.
     */
    fun syncWith(device: DiscoveredDevice) {
        val outerScope = availableScope ?: return
        // Guards against a second syncWith() while one is in flight; the flag is cleared only by
        // teardown() or a fresh enterAvailableMode().
        if (initiating) return
        initiating = true

        outerScope.launch {
            // Stop advertising so we're not also waiting for inbound while connecting outbound.
            responderJob?.cancel()
            server?.stopAdvertising()
            client?.stopDiscovery()
            serverSocket?.let { runCatching { it.close() } }

            _sessionState.value = SyncSessionState.InitiatorConnecting(device.name)

            try {
                // The connection uses a new SyncClient; the discovery client in [client] is only
                // stopped here.
                val connection = SyncClient(context).connect(device.host, device.port)
                runAsInitiator(connection, device.name)
            } catch (e: Exception) {
                android.util.Log.e("SyncRepository", "Connect to ${device.name} failed", e)
                _sessionState.value = SyncSessionState.Error(
                    "Couldn't connect to ${device.name}. Make sure its Sync screen is open, then try again."
                )
            }
        }
    }

    fun cancelSession() {
        teardown()
        // Idle is set after teardown() so observers never see Idle while sockets or the lock are
        // still held.
        _sessionState.value = SyncSessionState.Idle
    }

    /**
     * ApkInstallPending counts as finished, so re-entering Available mode tears down a session
     * that is waiting on an install.
     */
    private fun SyncSessionState.isFinishedOrIdle() = this is SyncSessionState.Idle ||
        this is SyncSessionState.InitiatorDone ||
        this is SyncSessionState.ResponderDone ||
        this is SyncSessionState.Error ||
        this is SyncSessionState.ApkInstallPending

    internal var initiating = false

    private fun teardown() {
        // The scope is cancelled before the sockets close, so the client and responder loops are
        // already cancelled when their sockets go away.
        availableScope?.cancel()
        availableScope = null
        sessionScope = null
        responderJob = null
        server?.stopAdvertising()
        client?.stopDiscovery()
        serverSocket?.let { runCatching { it.close() } }
        server = null
        client = null
        serverSocket = null
        initiating = false
        multicastLock?.let { runCatching { it.release() } }
        multicastLock = null
        android.util.Log.d("SyncRepository", "MulticastLock released")
        cleanupTempFiles()
        // Cancelling each pending prompt makes any coroutine awaiting that user input throw
        // CancellationException instead of waiting forever; a null deferred is skipped.
        upgradeDeferred?.cancel()
        resolutionsDeferred?.cancel()
        approvalDeferred?.cancel()
        permissionDeferred?.cancel()
        linkedMediaDeferred?.cancel()
        _discoveredDevices.value = emptyList()
    }

    // ---- User-input handlers ----

    fun requestUpgrade() { upgradeDeferred?.complete(UpgradeChoice.INSTALL) }
    fun skipUpgrade() { upgradeDeferred?.complete(UpgradeChoice.SKIP) }
    fun cancelUpgrade() { upgradeDeferred?.complete(UpgradeChoice.CANCEL) }

    fun submitResolutions(decisions: List<SyncDecision>) {
        resolutionsDeferred?.complete(decisions)
    }

    /** Returns whether this app may now request package installs. Completes permissionDeferred on success. */
    fun recheckInstallPermission(): Boolean {
        val granted = context.packageManager.canRequestPackageInstalls()
        // A denial leaves permissionDeferred pending, so the caller can recheck later or call
        // denyInstallPermission().
        if (granted) permissionDeferred?.complete(true)
        return granted
    }

    fun confirmPermissionGranted() { permissionDeferred?.complete(true) }

    fun denyInstallPermission() { permissionDeferred?.complete(false) }

    fun deliverInstallConfirmIntent(intent: Intent) {
        // tryEmit never suspends; with no collector the intent is dropped, and the one-slot buffer
        // lets it succeed while a collector is busy.
        _installConfirmIntent.tryEmit(intent)
    }

    fun approveSync() { approvalDeferred?.complete(true) }
    fun denySync() { approvalDeferred?.complete(false) }

    fun confirmLinkedMedia(selectedKeys: Set<String>) {
        linkedMediaDeferred?.complete(selectedKeys)
    }

}
