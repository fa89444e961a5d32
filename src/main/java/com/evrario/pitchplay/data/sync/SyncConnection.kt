package com.evrario.pitchplay.data.sync

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An open connection to a sync peer. Frames [SyncMessage]s as JSON lines;
 * callers never handle bytes or separators.
 */
class SyncConnection internal constructor(
    private val socket: Socket,
) {
    private val writer = socket.getOutputStream().bufferedWriter()
    private val reader = socket.getInputStream().bufferedReader()

    suspend fun send(message: SyncMessage) = withContext(Dispatchers.IO) {
        writer.write(message.toJson())
        // The newline ends the frame, so each message must be one line for readLine to split
        // correctly.
        writer.newLine()
        // Without the flush the line can stay in the buffer while the peer's readLine blocks
        // waiting for it.
        writer.flush()
    }

    /** Null on clean disconnect; throws the cause on a broken socket. */
    suspend fun receive(): SyncMessage? = withContext(Dispatchers.IO) {
        reader.readLine()?.toSyncMessage()
    }

    /**
     * Inline and reified so the as? T check and error text see the real type.
     */
    suspend inline fun <reified T : SyncMessage> receiveExpected(): T {
        val message = receive() ?: throw SyncProtocolException(
            "Connection closed while waiting for ${T::class.simpleName}",
        )
        return message as? T ?: throw SyncProtocolException(
            "Expected ${T::class.simpleName} but got ${message.type}",
        )
    }

    fun close(): Result<Unit> = runCatching { socket.close() }

    val isConnected: Boolean get() = !socket.isClosed && socket.isConnected
}
