/*
 * Tests CloudAccountRepository against the replacement server's cloud account service. Each device
 * is a repository over its own AtomicFile credential store in noBackupFilesDir. A new repository
 * over the same file acts as a restart, and stored reads that file directly to check the bound
 * user id and the session that were kept. The cases cover sign-in, device listing, renewal,
 * revocation, sign-out, wrong credentials, an unreadable store, a library bound to another
 * account, expiry and server errors, each observed through state.value.
 */
package com.evrario.pitchplay.data.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudAccountRepositoryTest {
    private val server = ReplacementServer.start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * addAccount returns the server's user id, the binding every test expects.
     */
    private val userId = server.cloud.addAccount("ada", "secret")

    // As PitchPlayApp wires it; a second device is a second store.
    private fun device(name: String = "phone") = CloudAccountRepository(
        AndroidCloudCredentialStore(context, android.util.AtomicFile(File(context.noBackupFilesDir, "$name.json"))),
    )

    private fun stored(name: String = "phone") =
        AndroidCloudCredentialStore(context, android.util.AtomicFile(File(context.noBackupFilesDir, "$name.json"))).load()

    @Test
    fun signInBindsTheLibraryAndSurvivesARestart() = runBlocking {
        // Only the new instance over the same file is checked; it reads SIGNED_IN, the user id and
        // the username from the store.
        device().signIn("ada", "secret", "Phone")
        val restarted = device()
        assertEquals(CloudAccountRepository.Status.SIGNED_IN, restarted.state.value.status)
        assertEquals(userId, restarted.state.value.boundUserId)
        assertEquals("ada", restarted.state.value.username)
    }

    @Test
    fun devicesListsEverySignedInDevice() = runBlocking {
        // The tablet signs in first, so the phone's refreshed list holds both nicknames.
        device("tablet").signIn("ada", "secret", "Tablet")
        val phone = device().apply { signIn("ada", "secret", "Phone") }
        phone.refreshDevices()
        assertEquals(setOf("Phone", "Tablet"), phone.state.value.devices.map { it.nickname }.toSet())
    }

    @Test
    fun renewReplacesTheStoredSession() = runBlocking {
        val phone = device().apply { signIn("ada", "secret", "Phone") }
        val before = stored().session!!
        // Renewal stores a new token under the same device id and sets the message.
        phone.renewSession()
        val after = stored().session!!
        assertNotEquals(before.token, after.token)
        assertEquals(before.deviceId, after.deviceId)
        assertEquals("Device session renewed.", phone.state.value.message)
    }

    @Test
    fun revokingAnotherDeviceSignsItOutOnItsNextCall() = runBlocking {
        val tablet = device("tablet").apply { signIn("ada", "secret", "Tablet") }
        val phone = device().apply { signIn("ada", "secret", "Phone") }
        // The phone's list shows the tablet as revoked at once. The tablet only learns of it on
        // its next server call, which moves it to AUTH_REQUIRED.
        phone.revokeDevice(tablet.state.value.deviceId!!)
        assertTrue(phone.state.value.devices.single { it.nickname == "Tablet" }.revoked)
        tablet.refreshDevices()
        assertEquals(CloudAccountRepository.Status.AUTH_REQUIRED, tablet.state.value.status)
        // Revoking its own entry signs this device out.
        phone.revokeDevice(phone.state.value.deviceId!!)
        assertEquals(CloudAccountRepository.Status.SIGNED_OUT, phone.state.value.status)
    }

    @Test
    fun signOutKeepsTheBindingAndRevokesTheDevice() = runBlocking {
        val tablet = device("tablet").apply { signIn("ada", "secret", "Tablet") }
        val phone = device().apply { signIn("ada", "secret", "Phone") }
        val phoneId = phone.state.value.deviceId
        // Sign-out removes the stored session but keeps the bound user id, and the server marks
        // this device revoked in the tablet's list.
        phone.signOut()
        assertEquals(CloudAccountRepository.Status.SIGNED_OUT, phone.state.value.status)
        assertEquals(userId, stored().boundUserId)
        assertNull(stored().session)
        tablet.refreshDevices()
        assertTrue(tablet.state.value.devices.single { it.id == phoneId }.revoked)
    }

    @Test
    fun wrongCredentialsGiveTheirMessage() = runBlocking {
        val phone = device()
        // A wrong password leaves the device SIGNED_OUT with the failure message and nothing
        // bound.
        phone.signIn("ada", "wrong", "Phone")
        assertEquals(CloudAccountRepository.Status.SIGNED_OUT, phone.state.value.status)
        assertEquals("Sign in failed. Check your username, password and email verification.", phone.state.value.message)
        assertNull(phone.state.value.boundUserId)
    }

    @Test
    fun anUnreadableStoreLocksAccountActions() = runBlocking {
        // A store file that is not valid JSON makes a new repository start in STORAGE_LOCKED, and
        // a later signIn leaves it there.
        File(context.noBackupFilesDir, "phone.json").writeText("{not json")
        val phone = device()
        assertEquals(CloudAccountRepository.Status.STORAGE_LOCKED, phone.state.value.status)
        assertTrue(phone.state.value.message.startsWith("The protected account binding cannot be read."))
        phone.signIn("ada", "secret", "Phone")
        assertEquals(CloudAccountRepository.Status.STORAGE_LOCKED, phone.state.value.status)
    }

    @Test
    fun aBoundLibraryRefusesAnotherAccount() = runBlocking {
        server.cloud.addAccount("bob", "other")
        val phone = device().apply { signIn("ada", "secret", "Phone") }
        phone.signOut()
        // The binding kept after sign-out makes a sign-in to the second account fail; the bound id
        // stays the first account's.
        phone.signIn("bob", "other", "Phone")
        assertEquals(CloudAccountRepository.Status.SIGNED_OUT, phone.state.value.status)
        assertEquals(userId, phone.state.value.boundUserId)
        assertTrue(phone.state.value.message.startsWith("This retained library belongs to another account."))
    }

    @Test
    fun anExpiredSessionNeedsSignInAgain() = runBlocking {
        // A negative lifetime makes each issued session already expired. The restarted device then
        // reads AUTH_REQUIRED, and authorizedCall throws a 401 that clears the stored session but
        // keeps the binding.
        server.cloud.sessionSeconds = -1
        device().signIn("ada", "secret", "Phone")
        val restarted = device()
        assertEquals(CloudAccountRepository.Status.AUTH_REQUIRED, restarted.state.value.status)
        val error = runCatching { restarted.authorizedCall(userId) { } }.exceptionOrNull()
        assertEquals(401, (error as CloudHttpException).status)
        assertNull(stored().session)
        assertEquals(userId, stored().boundUserId)
    }

    @Test
    fun serverErrorsLeaveTheDeviceOffline() = runBlocking {
        val phone = device().apply { signIn("ada", "secret", "Phone") }
        // A revoke the server answers with an error moves the status to OFFLINE and leaves the
        // stored session in place.
        phone.revokeDevice("00000000-0000-0000-0000-000000000000")
        assertEquals(CloudAccountRepository.Status.OFFLINE, phone.state.value.status)
        assertTrue(stored().session != null)
    }
}
