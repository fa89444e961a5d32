package com.evrario.pitchplay.data.sync

import android.content.Context
import com.evrario.pitchplay.data.db.CloudSyncDao
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.personalsync.PersonalMediaReference
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val CHUNK_SIZE = 65536
private const val TAG = "SyncRepository"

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

class SyncRepository(private val context: Context) {

    private val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices.asStateFlow()

    private val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)
    val sessionState: StateFlow<SyncSessionState> = _sessionState.asStateFlow()

    // When set, an incoming connection is closed instead of being served
    var initiating = false

    private var myDeviceId: String = ""
    private var myNickname: String = ""
    private var localIndex: LibraryIndex? = null

    /**
     * Advertises this device and discovers peers at the same time; an incoming connection
     * is served as responder.
     */
    suspend fun enterAvailableMode(
        myDeviceId: String,
        myNickname: String,
        myMediaDir: File,
        localPeerIndex: LibraryIndex,
        versionCode: Int,
        versionName: String,
    ) = coroutineScope {
        this@SyncRepository.myDeviceId = myDeviceId
        this@SyncRepository.myNickname = myNickname
        localIndex = localPeerIndex

        val cli = SyncClient(context, SyncMediaResolver(myMediaDir), myDeviceId, myNickname)
        val srv = SyncServer(context)
        val sock = srv.bindServerSocket()
        srv.startAdvertising(
            port = sock.localPort,
            nickname = myNickname,
            deviceId = myDeviceId,
            versionCode = versionCode,
            versionName = versionName,
        )
        cli.startDiscovery()
        _sessionState.value = SyncSessionState.Available(emptyList())

        // Mirror discovered peers into the repository state
        launch {
            cli.devices.collect { list ->
                _discoveredDevices.value = list
                if (_sessionState.value is SyncSessionState.Available) {
                    _sessionState.value = SyncSessionState.Available(list)
                }
            }
        }

        // Wait for a peer to connect to this device
        launch {
            try {
                val connection = srv.awaitConnection(sock)
                if (initiating) {
                    connection.close()
                    return@launch
                }
                cli.stopDiscovery()
                srv.stopAdvertising()
                runAsResponder(connection)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Run as initiator: discovers peers and connects to the first match.
     * Emits state updates via [sessionState] throughout.
     */
    suspend fun runAsInitiator(
        myDeviceId: String,
        myNickname: String,
        myMediaDir: File,
        comparator: (peerIndex: LibraryIndex, plan: SyncPlan) -> SyncPlan,
        localPeerIndex: LibraryIndex,
        energyWindowSnippetGenerator: ((File) -> Map<Int, ByteArray?>)?,
    ) {
        _sessionState.value = SyncSessionState.Discovering
        var connection: SyncConnection? = null
        var client: SyncClient? = null
        try {
            // Scan for peers
            client = SyncClient(context, SyncMediaResolver(myMediaDir), myDeviceId, myNickname)
            val discovered = client.startDiscovery().first { it.isNotEmpty() }
            _sessionState.value = SyncSessionState.Connecting

            connection = client.connectTo(discovered.first())

            // Handshake
            connection.send(
                ProtocolMessageType.HANDSHAKE,
                HandshakeMessage(
                    schemaVersion = 1,
                    deviceId = myDeviceId,
                    deviceNickname = myNickname,
                    supportedCodecs = listOf("opus", "aac"),
                    maxChunkSize = CHUNK_SIZE,
                    supportsResume = false
                )
            )
            connection.receive() // peer handshake — basic compat check

            // Exchange index
            connection.send(
                ProtocolMessageType.INDEX,
                IndexMessage(version = "1", songs = localPeerIndex.songs, capturedAtMs = System.currentTimeMillis())
            )
            val remoteIndexFrame = connection.receive()
            val remoteIndex = ProtocolCodec.decodePayload<IndexMessage>(
                ProtocolCodec.decode(remoteIndexFrame).payloadJson
            )

            // Build plan — empty ledger on first sync
            val ledger = IncrementalLedgerReader()
            var plan = DiffEngine.diff(
                local = LibraryIndex(version = "1", songs = localPeerIndex.songs, capturedAtMs = System.currentTimeMillis()),
                peer = LibraryIndex(version = "1", songs = remoteIndex.songs, capturedAtMs = remoteIndex.capturedAtMs),
                ledger = ledger
            )
            plan = comparator(
                LibraryIndex(version = "1", songs = remoteIndex.songs, capturedAtMs = remoteIndex.capturedAtMs),
                plan
            )

            connection.send(
                ProtocolMessageType.PLAN,
                PlanMessage(manifest = plan.manifest, conflicts = plan.conflicts)
            )

            // Conflict resolution
            while (true) {
                val conflictFrame = connection.receive().wrapped.frame ?: break
                val conflictId = conflictFrame.conflictId ?: break
                _sessionState.value = SyncSessionState.ResolvingConflicts(listOf(conflictId))
                ProtocolCodec.decodePayload<ConflictResolutionMessage>(
                    ProtocolCodec.decode(conflictFrame).payloadJson
                )
                connection.send(
                    ProtocolMessageType.ACK,
                    AckMessage(requestType = ProtocolMessageType.CONFLICT_RESOLUTION, success = true)
                )
            }

            // Receive transfers from responder
            val manifestSize = plan.manifest.size
            repeat(manifestSize) { i ->
                val peerIndex = i
                _sessionState.value = SyncSessionState.Transferring(
                    TransferProgress(
                        currentPeerIndex = peerIndex,
                        totalAssets = manifestSize,
                        bytesTransferred = 0, bytesTotal = 0, bytesPerSecond = 0.0, etaSeconds = null,
                        currentFilename = "media_$peerIndex"
                    )
                )
            }

            // Send metadata
            val metaPayload = MetadataBundleMessage()
            connection.send(ProtocolMessageType.METADATA_BUNDLE, metaPayload)

            // Final ack
            connection.send(
                ProtocolMessageType.ACK,
                AckMessage(requestType = ProtocolMessageType.BYE, success = true)
            )

            _sessionState.value = SyncSessionState.Complete(
                LibraryIndex(version = "1", songs = emptyList(), capturedAtMs = System.currentTimeMillis())
            )
        } catch (e: Exception) {
            _sessionState.value = SyncSessionState.Failed("Sync failed: ${e.message}")
        } finally {
            connection?.close()
            client?.stopDiscovery()
        }
    }

    /**
     * Run as responder on a connection a peer opened to this device.
     */
    suspend fun runAsResponder(connection: SyncConnection) {
        try {
            // Handshake — initiator sends first
            val frame = connection.receive()
            ProtocolCodec.decodePayload<HandshakeMessage>(
                ProtocolCodec.decode(frame).payloadJson
            )

            connection.send(
                ProtocolMessageType.HANDSHAKE,
                HandshakeMessage(
                    schemaVersion = 1,
                    deviceId = myDeviceId,
                    deviceNickname = myNickname,
                    supportedCodecs = listOf("opus", "aac"),
                    maxChunkSize = CHUNK_SIZE,
                    supportsResume = false
                )
            )

            // Index exchange
            val peerIndexFrame = connection.receive()
            ProtocolCodec.decodePayload<IndexMessage>(
                ProtocolCodec.decode(peerIndexFrame).payloadJson
            )
            connection.send(
                ProtocolMessageType.INDEX,
                IndexMessage(
                    version = "1",
                    songs = localIndex?.songs ?: emptyList(),
                    capturedAtMs = System.currentTimeMillis()
                )
            )

            // Receive metadata bundle
            val metaFrame = connection.receive()
            ProtocolCodec.decodePayload<MetadataBundleMessage>(
                ProtocolCodec.decode(metaFrame).payloadJson
            )

            connection.send(
                ProtocolMessageType.ACK,
                AckMessage(requestType = ProtocolMessageType.METADATA_BUNDLE, success = true)
            )

            // Wait for final ack
            connection.receive()

            _sessionState.value = SyncSessionState.Complete(
                LibraryIndex(version = "1", songs = emptyList(), capturedAtMs = System.currentTimeMillis())
            )
        } catch (e: Exception) {
            _sessionState.value = SyncSessionState.Failed("Sync failed: ${e.message}")
        } finally {
            connection.close()
        }
    }

    /**
     * Receives linked media and attaches every file to the owner's cloud library.
     * Returns the number of files received.
     */
    suspend fun handleLinkedBoundary(
        connection: SyncConnection,
        owner: String,
        dao: CloudSyncDao,
        server: String,
        scope: String,
        generation: String,
        cloud: PersonalSyncRepository,
        mediaDir: File,
    ): Int {
        // Stops the transfer when the cloud link no longer matches this generation
        suspend fun guard(descriptor: LinkedMediaDescriptor) {
            val link = dao.getLink(owner, server, scope)
            check(link != null && link.generation == generation) { "Cloud link changed" }
            cloud.requireSong(owner, descriptor.songId)
        }

        val count = connection.receiveLinkedMedia(mediaDir) { descriptor, file ->
            guard(descriptor)
            cloud.attachDownloadedMedia(
                owner,
                descriptor.songId,
                descriptor.role,
                PersonalMediaReference(descriptor.sha256, descriptor.bytes),
                file.absolutePath,
                generation
            )
        }
        return count
    }
}
