/*
 * Manages the server account session for a device whose library is bound to one account user id,
 * saving it through a credential store and publishing a State flow for the UI. The constructor
 * loads and checks the stored binding; any failure there sets STORAGE_LOCKED, which blocks account
 * actions and authorized calls. Public operations run through action or authorizedCall under one
 * mutex, running blocking client calls on the IO dispatcher and turning failures into a status and
 * message. After loading, the in-memory stored value is replaced only after the store saves it,
 * except in lockStorage. A 401 clears the session but keeps the bound user id, so a later sign-in
 * must use that same account.
 */
package com.evrario.pitchplay.data.cloud

import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudAccountRepository(
    private val store: CloudCredentialStore,
    private val client: CloudAccountClient = CloudAccountClient(),
) {
    /**
     * SIGNED_OUT and AUTH_REQUIRED both mean no stored session; AUTH_REQUIRED is what a 401 or an
     * expired session produces, while SIGNED_OUT follows a user sign-out or a fresh start.
     */
    enum class Status { SIGNED_OUT, SIGNED_IN, AUTH_REQUIRED, OFFLINE, STORAGE_LOCKED }

    /**
     * A snapshot built by display or lockStorage; devices is only filled by refreshDevices and
     * revokeDevice, and any other display call resets it to empty.
     */
    data class State(
        val status: Status = Status.SIGNED_OUT,
        val username: String? = null,
        val boundUserId: String? = null,
        val deviceId: String? = null,
        val devices: List<CloudDevice> = emptyList(),
        val busy: Boolean = false,
        val message: String = "Sign in to manage this device's server account. Your library stays on this device.",
    )

    private val mutex = Mutex()
    /**
     * The authoritative copy of what the store holds; state is derived from it and never read
     * back.
     */
    private var stored: StoredCloudAccount = StoredCloudAccount()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        try {
            stored = store.load()
            // The bound id must already be in canonical UUID form: for example, an upper-case id
            // parses but prints back in lower case, so it fails here and locks storage.
            require(stored.boundUserId?.let { UUID.fromString(it).toString() == it } != false)
            stored.session?.let {
                // A session for a different user than the binding, or an expiry that Instant
                // cannot parse, is treated as unreadable storage rather than a sign-out.
                require(stored.boundUserId == it.userId)
                Instant.parse(it.expires)
            }
            display(
                status = when {
                    stored.session == null -> Status.SIGNED_OUT
                    expired() -> Status.AUTH_REQUIRED
                    else -> Status.SIGNED_IN
                },
                message = if (stored.session == null) {
                    "Sign in to manage your server account. Library transfers remain off."
                } else {
                    "Account connected. Library transfers remain off until explicitly configured."
                },
            )
        } catch (_: Exception) {
            // Reached by a load failure or a failed check; stored may still hold the loaded value,
            // but the locked status stops action and authorizedCall from using it.
            _state.value = State(
                status = Status.STORAGE_LOCKED,
                message = "The protected account binding cannot be read. Account changes are blocked to protect your retained library. Local playback is available.",
            )
        }
    }

    /**
     * Holds the mutex while block runs, so account actions wait until the network call finishes,
     * and sign-in or renewal cannot swap the session mid-call. The owner check makes a library
     * bound to one account fail rather than act with another account's session.
     */
    suspend fun <T> authorizedCall(expectedOwner: String, block: (CloudSession) -> T): T = mutex.withLock {
        check(_state.value.status != Status.STORAGE_LOCKED) { "Protected account storage is unavailable" }
        val session = stored.session ?: throw CloudHttpException(401)
        require(stored.boundUserId == expectedOwner && session.userId == expectedOwner) {
            "Library account differs from signed-in account"
        }
        try {
            // An expired session is handled like a server 401, so callers see the same exception
            // and the session is cleared before it is rethrown.
            if (expired()) throw CloudHttpException(401)
            withContext(Dispatchers.IO) { block(session) }
        } catch (error: CloudHttpException) {
            if (error.status == 401) {
                try {
                    clearSession("Sign in again. Local songs, edits and pending work are preserved.")
                } catch (_: Exception) {
                    lockStorage()
                }
            }
            throw error
        }
    }

    /**
     * Does not throw when the session is already gone or belongs to another owner; it just
     * returns.
     */
    suspend fun mediaUnauthorized(expectedOwner: String, failedToken: String) = mutex.withLock {
        val session = stored.session ?: return@withLock
        if (stored.boundUserId != expectedOwner || session.userId != expectedOwner || session.token != failedToken) return@withLock
        // Only clear the session when the rejected token is still the current one.
        withContext(Dispatchers.IO) {
            try {
                clearSession("Sign in again. Local songs, edits and pending work are preserved.")
            } catch (_: Exception) {
                lockStorage()
            }
        }
    }

    /**
     * Only a 401 from login is reported here as bad credentials, keeping whatever status the
     * existing session had; other errors reach action's handlers.
     */
    suspend fun signIn(username: String, password: String, nickname: String) = action {
        val next = try {
            client.login(username, password, nickname)
        } catch (error: CloudHttpException) {
            if (error.status != 401) throw error
            display(
                status = if (stored.session == null) Status.SIGNED_OUT else if (expired()) Status.AUTH_REQUIRED else Status.SIGNED_IN,
                message = "Sign in failed. Check your username, password and email verification.",
            )
            return@action
        }
        // A device with no binding yet accepts any account and becomes bound to it by the persist
        // below.
        if (stored.boundUserId != null && stored.boundUserId != next.userId) {
            // The retained library stays bound to its original account; release the new session.
            runCatching { client.revoke(next, next.deviceId) }
            display(
                status = if (stored.session == null) Status.SIGNED_OUT else if (expired()) Status.AUTH_REQUIRED else Status.SIGNED_IN,
                message = "This retained library belongs to another account. Sign in with its original account; switching accounts here is blocked.",
            )
            return@action
        }
        // The old session is revoked only after the new one is saved, so a failed save leaves
        // revocation undone and the new session revoked instead.
        val previous = stored.session
        try {
            persist(StoredCloudAccount(boundUserId = next.userId, session = next))
        } catch (error: Exception) {
            runCatching { client.revoke(next, next.deviceId) }
            lockStorage()
            throw error
        }
        previous?.let {
            runCatching { client.revoke(it, it.deviceId) }
        }
        display(Status.SIGNED_IN, "Signed in. Your library has not been enrolled or uploaded.")
    }

    suspend fun refreshDevices() = action {
        // Both a missing and an expired session become a 401, which action turns into clearSession
        // and AUTH_REQUIRED.
        val session = stored.session ?: throw CloudHttpException(401)
        if (expired()) throw CloudHttpException(401)
        val devices = client.devices(session)
        display(Status.SIGNED_IN, "Devices signed in to this account.", devices)
    }

    /**
     * No expiry check here, so an expired session can still be sent to refresh; a 401 reply clears
     * it through action.
     */
    suspend fun renewSession() = action {
        val session = stored.session ?: throw CloudHttpException(401)
        val renewed = client.refresh(session)
        try {
            persist(StoredCloudAccount(boundUserId = stored.boundUserId, session = renewed))
        } catch (error: Exception) {
            lockStorage()
            throw error
        }
        display(Status.SIGNED_IN, "Device session renewed.")
    }

    suspend fun revokeDevice(deviceId: String) = action {
        val session = stored.session ?: throw CloudHttpException(401)
        val devices = client.revoke(session, deviceId)
        // Revoking this device's own id ends the local session, showing SIGNED_OUT instead of the
        // AUTH_REQUIRED used for server rejections.
        if (deviceId == session.deviceId) {
            clearSession("This device is signed out. Your local library is preserved.", Status.SIGNED_OUT)
        } else {
            display(Status.SIGNED_IN, "Device access revoked.", devices)
        }
    }

    suspend fun signOut() = action {
        val session = stored.session
        // The local session is cleared before contacting the server, so signing out works offline;
        // if that save fails, lockStorage runs and action's generic handler only changes the
        // message, leaving STORAGE_LOCKED in place.
        try {
            clearSession(
                "Signed out. Your local library and its account binding are preserved.",
                Status.SIGNED_OUT,
            )
        } catch (error: Exception) {
            lockStorage()
            throw error
        }
        session?.let {
            try {
                client.revoke(it, it.deviceId)
            } catch (_: Exception) {
                display(
                    Status.SIGNED_OUT,
                    "Signed out locally. Server revocation could not be confirmed; revoke this device from another signed-in device when connected.",
                )
            }
        }
    }

    /**
     * Returns without running block when storage is locked, so every public action except
     * mediaUnauthorized is a no-op in that state.
     */
    private suspend fun action(block: () -> Unit) = mutex.withLock {
        if (_state.value.status == Status.STORAGE_LOCKED) return@withLock
        _state.value = _state.value.copy(busy = true)
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (error: CloudHttpException) {
            if (error.status == 401) {
                try {
                    clearSession("Sign in again. Local songs, edits and pending work are preserved.")
                } catch (_: Exception) {
                    lockStorage()
                }
            } else {
                // Non-401 HTTP errors show the exception's own message, or an empty one if it has
                // none, and mark a signed-in device OFFLINE.
                display(
                    status = if (stored.session == null) Status.SIGNED_OUT else Status.OFFLINE,
                    message = error.message.orEmpty(),
                )
            }
        } catch (_: IOException) {
            display(
                status = if (stored.session == null) Status.SIGNED_OUT else Status.OFFLINE,
                message = "Cannot reach the sync service. Local playback and edits remain available; retry when connected.",
            )
        } catch (_: Exception) {
            // Keep the current status and only report that this action did not complete.
            _state.value = _state.value.copy(
                message = "Could not complete this account action. Local data is unchanged; retry or check server availability.",
            )
        } finally {
            _state.value = _state.value.copy(busy = false)
        }
    }

    /**
     * Username, bound id and device id always come from stored, so display must run after persist
     * for the new session to appear.
     */
    private fun display(status: Status, message: String, devices: List<CloudDevice> = emptyList()) {
        _state.value = State(
            status = status,
            username = stored.session?.username,
            boundUserId = stored.boundUserId,
            deviceId = stored.session?.deviceId,
            devices = devices,
            busy = _state.value.busy,
            message = message,
        )
    }

    private fun persist(value: StoredCloudAccount) {
        // Saving first means a throwing store leaves stored untouched, and callers then call
        // lockStorage.
        store.save(value)
        stored = value
    }

    private fun clearSession(message: String, status: Status = Status.AUTH_REQUIRED) {
        // The binding is kept on purpose, so the retained library stays tied to its account after
        // the session is dropped.
        persist(StoredCloudAccount(boundUserId = stored.boundUserId))
        display(status, message)
    }

    private fun lockStorage() {
        // Changes memory only: the store may still hold the old session, but the locked status
        // keeps it from being used until the repository is built again and load runs again.
        stored = StoredCloudAccount(boundUserId = stored.boundUserId)
        _state.value = State(
            status = Status.STORAGE_LOCKED,
            boundUserId = stored.boundUserId,
            message = "Protected account storage could not be updated. Server actions are blocked; local data is preserved.",
        )
    }

    /**
     * Treats a missing session or missing expiry as expired: null compared with false gives true.
     * For example, an expiry one second in the past returns true, and a future one returns false.
     */
    private fun expired(): Boolean = stored.session?.expires
        ?.let { Instant.parse(it) }
        ?.isBefore(Instant.now()) != false
}
