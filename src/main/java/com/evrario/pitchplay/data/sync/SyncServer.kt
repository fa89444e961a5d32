/*
 * Publishes this device on the local network through DNS-SD and accepts TCP connections from peers
 * that find it. A caller binds the socket with bindServerSocket first, since startAdvertising
 * needs its local port. It then waits on awaitConnection, which yields one SyncConnection per
 * accepted peer. startAdvertising keeps the NsdManager and the registration listener so that
 * stopAdvertising can unregister with the same listener.
 */
package com.evrario.pitchplay.data.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.IOException
import java.net.ServerSocket
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "SyncServer"

private const val SERVICE_TYPE = "_pitchplay._tcp"

// Extension to read string attribute from service info
fun NsdServiceInfo.attrString(key: String): String? {
    // A missing key gives null; the stored bytes are decoded as UTF-8.
    val bytes = attributes[key] ?: return null
    return String(bytes, Charsets.UTF_8)
}

class SyncServer(private val context: Context) {

    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null

    /**
     * Starts advertising this device on the local network.
     * @param port port the server is listening on
     * @param nickname device display name
     * @param deviceId device identifier
     */
    fun startAdvertising(port: Int, nickname: String, deviceId: String, versionCode: Int, versionName: String) {
        nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

        val serviceInfo = NsdServiceInfo().apply {
            // take(8) keeps the whole id when it is shorter than eight characters.
            serviceName = "PitchPlay-${deviceId.take(8)}"
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("did", deviceId)
            // The limits count characters, not encoded bytes.
            setAttribute("dn", nickname.take(40))
            setAttribute("vc", versionCode.toString())
            setAttribute("vn", versionName.take(20))
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.i(TAG, "NSD registered: ${info.serviceName}")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "NSD registration failed: $errorCode")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.i(TAG, "NSD unregistered: ${info.serviceName}")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "NSD unregistration failed: $errorCode")
            }
        }
        // Kept because unregisterService needs the same listener instance that was registered.
        registrationListener = listener

        nsdManager?.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stopAdvertising() {
        // Returns at once if advertising never started or has already stopped, so a repeated call
        // does nothing.
        registrationListener ?: return
        try {
            nsdManager?.unregisterService(registrationListener!!)
        } catch (e: Exception) { }
        registrationListener = null
    }

    /**
     * Accepts one incoming connection on [serverSocket].
     */
    suspend fun awaitConnection(serverSocket: ServerSocket): SyncConnection =
        withContext(Dispatchers.IO) {
            // Blocks until a peer connects; closing serverSocket makes accept() throw.
            val socket = serverSocket.accept()
            SyncConnection(socket)
        }

    /**
     * Port 0 lets the system pick a free port, which the caller reads from localPort.
     */
    @Throws(IOException::class)
    fun bindServerSocket(): ServerSocket = ServerSocket(0) // random available port
}
