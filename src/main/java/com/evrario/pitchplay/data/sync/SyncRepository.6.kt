package com.evrario.pitchplay.data.sync

import android.content.Context
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow

class SyncRepository(
    private val context: Context,
    private val songRepository: SongRepository,
) {
    private val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)
    /**
     * Null except while a consent prompt is pending.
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
        when (LinkedLanBoundary.mode(localLinked, peer.accountLinked, peer.boundaryVersion)) {
            LinkedLanBoundary.Mode.LEGACY -> return false
            LinkedLanBoundary.Mode.SHARE_IMPORT -> {
                conn.send(CancelMessage("explicit_share_import_required"))
                conn.close()
                _sessionState.value = SyncSessionState.LegacyShareRequired(peer.deviceName)
                return true
            }
            LinkedLanBoundary.Mode.MEDIA -> {
                // Private metadata stays on personal sync; only matching local media is described,
                // offered to the user for selection and then transferred.
                val userId = getApp().cloudAccountRepository.state.value.boundUserId
                    ?: error("Sign in before selecting linked media")
                val personal = getApp().personalSyncRepository
                val dao = getApp().database.cloudSyncDao()
                val server = "https://sync.pitchplay.example"; val space = "private"
                // The generation is read once here so the per-file check can detect a policy
                // change during the consent wait.
                val binding = dao.binding(server, userId, space)?.generation
                    ?: error("Synchronize the private library before LAN media transfer")
                val descriptors = mutableListOf<LanMediaFile>()
                val choices = mutableListOf<LanMediaChoice>()
                for (song in songRepository.getAllSongs()) {
                    // A missing shadow gives null, which is not true, so songs without an enabled
                    // shadow are skipped.
                    if (dao.shadow(server, userId, space, "song", song.id)?.syncEnabled != true) continue
                    for ((role, media) in personal.serverMediaReferences(song.id)) {
                        val path = if (role == "audio") song.audioPath else song.videoPath
                        val file = path?.takeIf { it.isNotBlank() }?.let(::File)
                        // The length comparison runs first, so hashing happens only for files of
                        // the expected size.
                        val eligible = file?.isFile == true && file.length() == media.bytes &&
                            LinkedLanBoundary.sha(file) == media.sha256
                        val d = LinkedMediaDescriptor(song.id, role, media.sha256, media.bytes, eligible)
                        // Ineligible entries are still described and offered, but without a file
                        // to send.
                        descriptors += LanMediaFile(d, if (eligible) file else null)
                        choices += LanMediaChoice(LinkedLanBoundary.key(d), song.title, role, eligible)
                    }
                }
                // Wait for platform UI consent; declining cancels before any byte transfer.
                linkedMediaDeferred = CompletableDeferred()
                _sessionState.value = SyncSessionState.LinkedMediaConsent(peer.deviceName, choices)
                // Suspends until the consent UI completes the deferred; a null result means the
                // user declined, a set holds the chosen keys.
                val selected = linkedMediaDeferred!!.await()
                linkedMediaDeferred = null
                if (selected == null) {
                    conn.send(CancelMessage("media_selection_cancelled")); conn.close()
                    _sessionState.value = SyncSessionState.Idle; return true
                }
                // Rejects any key that was not offered in this session, throwing before anything
                // is sent.
                require(selected.all { key -> choices.any { it.key == key } })
                val files = descriptors.filter { LinkedLanBoundary.key(it.descriptor) in selected }
                _sessionState.value = SyncSessionState.ResponderSyncing(peer.deviceName, -1,
                    "Transferring selected matching media; private metadata stays unchanged")
                val media = LinkedLanMedia(conn, initiator, File(context.filesDir, "linked-lan-media"),
                    { d -> handleLinkedBoundaryGuard(userId, dao, server, space, binding, personal, d) } ) { d, _ ->
                        val s = dao.shadow(server, userId, space, "song", d.songId)
                        val path = if (d.role == "audio") songRepository.getSongById(d.songId)?.audioPath
                            else songRepository.getSongById(d.songId)?.videoPath
                        // Rechecked per file at transfer time: no pending syncAfterMillis, a
                        // policy generation still equal to the one read at session start, and a
                        // local file whose size and SHA-256 still match.
                        s?.syncAfterMillis == null && s?.policyGeneration == binding &&
                            path?.takeIf { it.isNotBlank() }?.let(::File)?.let {
                                it.isFile && it.length() == d.bytes && LinkedLanBoundary.sha(it) == d.sha256
                            } == true
                    }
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

}
