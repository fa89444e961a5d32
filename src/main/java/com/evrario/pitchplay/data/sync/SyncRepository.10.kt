package com.evrario.pitchplay.data.sync

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Base64
import android.util.Log
import com.evrario.pitchplay.data.db.Song
import java.io.BufferedInputStream
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class SyncRepository(
    private val context: Context,
) {

    private val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)

    private var permissionDeferred: CompletableDeferred<Boolean>? = null

    private suspend fun installApks(parts: List<Pair<String, File>>) = withContext(Dispatchers.Main) {
        val pm = context.packageManager

        // Request install permission if needed, then wait for result
        if (!pm.canRequestPackageInstalls()) {
            _sessionState.value = SyncSessionState.NeedsInstallPermission
            val deferred = CompletableDeferred<Boolean>()
            permissionDeferred = deferred
            val granted = deferred.await()
            if (!granted || !pm.canRequestPackageInstalls()) {
                throw SyncProtocolException("Install permission not granted")
            }
        }

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = pm.packageInstaller.createSession(params)
        try {
            pm.packageInstaller.openSession(sessionId).use { session ->
                parts.forEach { (name, file) ->
                    session.openWrite(name, 0, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                }
                val callbackIntent = Intent(context, InstallConfirmActivity::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val options = ActivityOptions.makeBasic().apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        )
                    }
                }
                val callbackPi = PendingIntent.getActivity(context, sessionId, callbackIntent, flags,
                    options.toBundle())
                Log.i("SyncRepository", "Committing PackageInstaller session $sessionId (API ${Build.VERSION.SDK_INT})")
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
        if (!audioFile.exists() || audioFile.length() == 0L) {
            conn.send(SkipAudioMessage(songId = song.id))
            return
        }
        val sha256 = sha256File(audioFile)
        val fileSize = audioFile.length()
        conn.send(AudioStartMessage(songId = song.id, fileSize = fileSize))
        var bytesSent = 0L
        var chunkIdx = 0
        BufferedInputStream(audioFile.inputStream(), 65536).use { stream ->
            val buf = ByteArray(65536)
            var read: Int
            while (stream.read(buf).also { read = it } != -1) {
                val data = buf.copyOf(read)
                conn.send(AudioChunkMessage(songId = song.id, chunkIndex = chunkIdx,
                    data = Base64.encodeToString(data, Base64.NO_WRAP)))
                chunkIdx++
                bytesSent += read
                if (fileSize > 0 && onProgress != null) {
                    onProgress((bytesSent * 100L / fileSize).toInt())
                }
            }
        }
        conn.send(AudioEndMessage(songId = song.id, sha256 = sha256))
    }

}
