package com.evrario.pitchplay.data.sync

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class SyncRepository(
    private val context: Context
) {

    // Current sync session state
    internal val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)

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
                val partStartMsg = conn.receive() ?: throw SyncProtocolException("Connection closed while waiting for ${ApkPartStartMessage::class.simpleName}")
                val partStart = partStartMsg as? ApkPartStartMessage ?: throw SyncProtocolException("Expected ${ApkPartStartMessage::class.simpleName} but got ${partStartMsg.type}")
                val tempFile = File(context.cacheDir, "${UUID.randomUUID()}-${partStart.name}.apk.tmp")
                if (tempFile.canonicalFile.parentFile != context.cacheDir.canonicalFile) {
                    throw SyncProtocolException("Invalid APK part name")
                }
                FileOutputStream(tempFile).use { out ->
                    var msg = conn.receive()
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
                        tempFile.delete(); throw SyncProtocolException("APK part SHA-256 mismatch")
                    }
                }
                partFiles.add(Pair(partStart.name, tempFile))
            }
            // Receive ApkEnd
            val endMsg = conn.receive() ?: throw SyncProtocolException("Connection closed while waiting for ${ApkEndMessage::class.simpleName}")
            if (endMsg !is ApkEndMessage) throw SyncProtocolException("Expected ${ApkEndMessage::class.simpleName} but got ${endMsg.type}")
            installApks(partFiles)
        } catch (e: Exception) {
            partFiles.forEach { runCatching { it.second.delete() } }
            throw e
        }
    }
}
