package com.evrario.pitchplay.data.sync

import android.content.Context
import android.util.Base64
import java.io.FileInputStream
import kotlinx.coroutines.flow.MutableStateFlow

class SyncRepository(private val context: Context) {

    private val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)

    // ── APK related ───────────────────────────────────────────────────────────

    // Sends the app's own APK file(s) through `conn`: a start message with version and
    // total size, then for each file a part start, its contents as Base64 chunks and a
    // part end carrying the file's SHA-256, updating the transfer progress as chunks go
    // out, and finally an end message.
    private suspend fun doSendApk(conn: SyncConnection) {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = pi.longVersionCode.toInt()
        val versionName = pi.versionName ?: "?"

        val files = ownApkFiles()
        val totalApkBytes = files.sumOf { it.length() }
        conn.send(ApkStartMessage(versionCode, versionName, totalApkBytes, files.size))

        var sent = 0L
        files.forEachIndexed { index, f ->
            conn.send(ApkPartStartMessage("$index-${f.name}", f.length()))
            // Chunk numbering restarts at zero for each part.
            var seq = 0
            val buf = ByteArray(65_536)
            FileInputStream(f).buffered(65_536).use { fis ->
                var len: Int
                while (fis.read(buf).also { len = it } != -1) {
                    // Only the first len bytes are copied because the last read of a file can fill
                    // part of the buffer, and encoding the whole buffer would send stale bytes.
                    val chunk = Base64.encodeToString(buf.copyOf(len), Base64.NO_WRAP)
                    conn.send(ApkChunkMessage(seq++, chunk))
                    sent += len
                    // Progress counts bytes across all files. The guard keeps an empty total from
                    // dividing by zero. For example, 32768 of 131072 bytes gives 25.
                    val pct = if (totalApkBytes > 0) (sent * 100 / totalApkBytes).toInt() else 0
                    _sessionState.value = SyncSessionState.ApkTransferring(pct)
                }
            }
            conn.send(ApkPartEndMessage(sha256File(f)))
        }

        conn.send(ApkEndMessage())
    }

}
