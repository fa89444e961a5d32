/*
 * Finds peers that advertise the _pitchplay._tcp DNS-SD service on the local network, resolves
 * each one into a DiscoveredDevice held in a StateFlow, and opens a TCP socket to a host and port
 * the caller picks. startDiscovery registers a listener. Each found event launches a resolve on an
 * IO scope, and a mutex runs these resolves one at a time. A resolve reads TXT attributes and an
 * address, then replaces any entry with the same device id, while lost events use a
 * serviceName-to-id map to drop entries. stopDiscovery does nothing unless startDiscovery
 * registered a listener first.
 */
package com.evrario.pitchplay.data.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Client-side sync component.
 *
 * Runs lightweight NSD discovery and publishes all advertised peers in [devices].
 * [connect] opens a direct TCP connection to a selected peer.
 */
class SyncClient(private val context: Context) {

    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * The SupervisorJob keeps one failed resolve from cancelling the others, and IO suits the
     * blocking waits on NSD callbacks.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)
    /**
     * Holds found events in a queue so only one resolve is in flight at a time, and each one may
     * hold the lock for up to its 5000 ms timeout.
     */
    private val resolveMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * Stays empty until startDiscovery sets it. Each peer's "did" attribute is compared to it so
     * this device's own advertisement is skipped.
     */
    private var myDeviceId: String = ""

    // Tracks serviceName -> deviceId for onServiceLost reverse lookup. NSD's callbacks and the
    // resolves on IO threads write it at the same time, so it is a concurrent map.
    private val serviceNameToId = java.util.concurrent.ConcurrentHashMap<String, String>()

    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices: StateFlow<List<DiscoveredDevice>> = _devices.asStateFlow()

    /**
     * Start NSD-based discovery (no TCP connection). Clears the current device list
     * and ignores the service advertised with [myDeviceId].
     */
    fun startDiscovery(myDeviceId: String) {
        this.myDeviceId = myDeviceId
        // Clearing the list and map here keeps peers from an earlier discovery session from
        // lingering.
        _devices.value = emptyList()
        serviceNameToId.clear()

        val mgr = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsdManager = mgr

        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {
                Log.i("SyncServer", "NSD discovery started")
            }
            override fun onStartDiscoveryFailed(type: String, code: Int) {
                Log.e("SyncServer", "discovery start failed: $code")
            }
            override fun onStopDiscoveryFailed(type: String, code: Int) {
                Log.w("SyncServer", "discovery stop failed: $code")
            }
            override fun onServiceFound(info: NsdServiceInfo) {
                // The literal has no trailing dot, so trimEnd leaves it unchanged, and contains
                // still matches a reported type such as "_pitchplay._tcp." that has one.
                if (info.serviceType.contains("_pitchplay._tcp".trimEnd('.'))) {
                    scope.launch { resolveAndAdd(info) }
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // A name that never resolved, or whose resolve failed or skipped it, is not in the
                // map, so the list stays untouched.
                val removedId = serviceNameToId.remove(info.serviceName) ?: return
                _devices.update { prev -> prev.filter { it.deviceId != removedId } }
            }
            override fun onDiscoveryStopped(type: String) {
                Log.i("SyncServer", "NSD discovery stopped")
            }
        }

        // The listener is stored before this call so stopDiscovery can pass the same instance
        // back.
        mgr.discoverServices("_pitchplay._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener!!)
    }

    private suspend fun resolveAndAdd(info: NsdServiceInfo) {
        // Any failure inside the lock, including a resolve timeout, is caught below, so that peer
        // is simply not listed.
        resolveMutex.withLock {
            try {
                val resolved = resolveServiceOnce(info)
                val deviceId = resolved.attrString("did")
                // Returning here releases the lock. Peers with no id and this device itself are
                // dropped.
                if (deviceId.isNullOrBlank() || deviceId == myDeviceId) return

                val ip: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    (resolved.hostAddresses.firstOrNull { it is Inet4Address }
                        ?: resolved.hostAddresses.firstOrNull())?.hostAddress
                } else {
                    @Suppress("DEPRECATION") resolved.host?.hostAddress
                }
                if (ip == null) return

                Log.d("SyncServer", "Resolved ${resolved.attrString("dn")} → $ip:${resolved.port}")

                // A missing or non-numeric "vc" gives versionCode 0, and missing names fall back
                // to placeholders.
                val device = DiscoveredDevice(
                    deviceId = deviceId,
                    name = resolved.attrString("dn") ?: "Unknown device",
                    host = ip,
                    port = resolved.port,
                    versionCode = resolved.attrString("vc")?.toIntOrNull() ?: 0,
                    versionName = resolved.attrString("vn") ?: "?",
                )
                // The key is the resolved serviceName, which is the same name onServiceLost later
                // gets.
                serviceNameToId[resolved.serviceName] = deviceId
                // Filtering then appending keeps device ids unique, and a re-resolved peer moves
                // to the end with fresh data.
                _devices.update { prev ->
                    prev.filter { it.deviceId != deviceId } + device
                }
            } catch (_: Exception) {}
        }
    }

    private suspend fun resolveServiceOnce(info: NsdServiceInfo): NsdServiceInfo {
        // This falls back to fetching the manager if it is called before startDiscovery has set
        // it.
        val mgr = nsdManager ?: (context.getSystemService(Context.NSD_SERVICE) as NsdManager).also { nsdManager = it }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            resolveServiceApi34(mgr, info)
        } else {
            @Suppress("DEPRECATION")
            resolveServiceLegacy(mgr, info)
        }
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private suspend fun resolveServiceApi34(mgr: NsdManager, info: NsdServiceInfo): NsdServiceInfo {
        // With capacity 1 the first result is buffered without blocking the callback thread, and
        // trySend drops any later results.
        val channel = kotlinx.coroutines.channels.Channel<Result<NsdServiceInfo>>(1)
        val callback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                channel.trySend(Result.failure(Exception("ServiceInfoCallback registration failed: $errorCode")))
            }
            override fun onServiceUpdated(serviceInfo: NsdServiceInfo) {
                channel.trySend(Result.success(serviceInfo))
                try { mgr.unregisterServiceInfoCallback(this) } catch (_: Exception) {}
            }
            override fun onServiceLost() {
                try { mgr.unregisterServiceInfoCallback(this) } catch (_: Exception) {}
                channel.trySend(Result.failure(Exception("Service lost before resolve completed")))
            }
            override fun onServiceInfoCallbackUnregistered() {}
        }
        // The executor runs callbacks directly on the NSD thread that delivers them.
        mgr.registerServiceInfoCallback(info, { it.run() }, callback)
        try {
            // Waits at most 5000 ms. A timeout (null) becomes an exception, and a failure Result
            // is rethrown by getOrThrow.
            return kotlinx.coroutines.withTimeoutOrNull(5000) { channel.receive() }
                ?.getOrThrow() ?: throw Exception("NSD resolve timed out (API 34+)")
        } finally {
            // This unregister runs on success, failure, timeout and cancellation, and errors from
            // unregistering twice are ignored.
            try { mgr.unregisterServiceInfoCallback(callback) } catch (_: Exception) {}
        }
    }

    @Suppress("DEPRECATION")
    private suspend fun resolveServiceLegacy(mgr: NsdManager, info: NsdServiceInfo): NsdServiceInfo {
        val channel = kotlinx.coroutines.channels.Channel<Result<NsdServiceInfo>>(1)
        mgr.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(svcInfo: NsdServiceInfo, errorCode: Int) {
                channel.trySend(Result.failure(Exception("resolve failed: $errorCode")))
            }
            override fun onServiceResolved(svcInfo: NsdServiceInfo) {
                channel.trySend(Result.success(svcInfo))
            }
        })
        // Uses the same 5000 ms limit and the same Result handling as the API 34 path.
        return kotlinx.coroutines.withTimeoutOrNull(5000) { channel.receive() }
            ?.getOrThrow() ?: throw Exception("NSD resolve timed out (legacy API)")
    }

    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        // A failed stop is ignored, and the listener is cleared anyway so a new startDiscovery can
        // register a fresh one.
        try { nsdManager?.stopServiceDiscovery(listener) } catch (_: Exception) {}
        discoveryListener = null
        // Cancelling the scope's children also stops any resolves still pending; the scope itself
        // stays usable, so a later startDiscovery resolves again.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Open a direct TCP connection to [host]:[port].
     */
    suspend fun connect(host: String, port: Int): SyncConnection =
        withContext(Dispatchers.IO) {
            // The Socket constructor connects and blocks, so it runs on IO, and connect errors
            // reach the caller.
            SyncConnection(java.net.Socket(host, port))
        }
}
