/*
 * Stand-in for Android's network service discovery (android.net.nsd.NsdManager), for the JVM tests.
 * A Robolectric shadow: the services registered in this process are reported to every discovery
 * listener here and resolve to this machine's loopback address, so two instances of the app in one
 * test JVM find each other as two devices on one Wi-Fi network would. Only the members the app
 * calls are here.
 */
package com.evrario.pitchplay.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(NsdManager::class)
class LoopbackNsdManager {

    @Implementation
    protected fun registerService(info: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) {
        val registered = copy(info, withDetails = true)
        val watchers = synchronized(lock) {
            services[listener] = registered
            discoveries.filterValues { sameType(it, registered.serviceType) }.keys.toList()
        }
        listener.onServiceRegistered(registered)
        watchers.forEach { it.onServiceFound(copy(registered, withDetails = false)) }
    }

    @Implementation
    protected fun unregisterService(listener: NsdManager.RegistrationListener) {
        val (removed, watchers) = synchronized(lock) {
            val removed = services.remove(listener) ?: throw IllegalArgumentException("listener not registered")
            removed to discoveries.filterValues { sameType(it, removed.serviceType) }.keys.toList()
        }
        listener.onServiceUnregistered(removed)
        watchers.forEach { it.onServiceLost(copy(removed, withDetails = false)) }
    }

    @Implementation
    protected fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        val found = synchronized(lock) {
            discoveries[listener] = serviceType
            services.values.filter { sameType(serviceType, it.serviceType) }
        }
        listener.onDiscoveryStarted(serviceType)
        found.forEach { listener.onServiceFound(copy(it, withDetails = false)) }
    }

    @Implementation
    protected fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val type = synchronized(lock) { discoveries.remove(listener) }
            ?: throw IllegalArgumentException("listener not registered")
        listener.onDiscoveryStopped(type)
    }

    @Implementation
    protected fun registerServiceInfoCallback(info: NsdServiceInfo, executor: Executor, callback: NsdManager.ServiceInfoCallback) {
        val service = synchronized(lock) { services.values.firstOrNull { it.serviceName == info.serviceName } }
        executor.execute {
            if (service == null) {
                callback.onServiceInfoCallbackRegistrationFailed(NsdManager.FAILURE_BAD_PARAMETERS)
            } else {
                // This machine is where every registered service runs.
                callback.onServiceUpdated(copy(service, withDetails = true).apply {
                    hostAddresses = listOf(InetAddress.getLoopbackAddress())
                })
            }
        }
    }

    @Implementation
    protected fun unregisterServiceInfoCallback(callback: NsdManager.ServiceInfoCallback) {
        callback.onServiceInfoCallbackUnregistered()
    }

    companion object {
        private val lock = Any()
        private val services = mutableMapOf<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoveries = mutableMapOf<NsdManager.DiscoveryListener, String>()

        @Resetter
        @JvmStatic
        fun reset() = synchronized(lock) {
            services.clear()
            discoveries.clear()
        }

        private fun sameType(a: String, b: String) = a.trimEnd('.') == b.trimEnd('.')

        /** What discovery reports is the name and type; the port and TXT records come with a resolve. */
        private fun copy(info: NsdServiceInfo, withDetails: Boolean) = NsdServiceInfo().apply {
            serviceName = info.serviceName
            serviceType = info.serviceType
            if (withDetails) {
                port = info.port
                info.attributes.forEach { (key, value) -> setAttribute(key, value?.let { String(it, Charsets.UTF_8) }) }
            }
        }
    }
}
