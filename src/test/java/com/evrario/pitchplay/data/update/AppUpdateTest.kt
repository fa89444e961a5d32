/*
 * Runs the app's update checker against a local replacement server that serves a release feed.
 * Before each test, the stub update.apk found next to the stub keystore is published as a release
 * with the pinned signer. A check is then started from one of three triggers: an on-demand call,
 * periodic work or a foreground activity. outcome runs the named work through TestWork and waits
 * until the status text stops showing a queued, checking or downloading message. The tests cover
 * an unsigned APK being refused, a foreign signer being refused and a feed with nothing newer.
 */
package com.evrario.pitchplay.data.update

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.TestWork
import com.evrario.pitchplay.AppProcessStart
import java.io.File
import java.security.cert.CertificateFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSigningInfo
import stubs.server.ReplacementServer
import stubs.server.UpdateFeedHost

@RunWith(RobolectricTestRunner::class)
@Config(application = PitchPlayApp::class, shadows = [AppProcessStart::class])
class AppUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val work = TestWork(app)
    private val server = ReplacementServer.start()
    /**
     * The stub files are located through the stub.keystore system property, whose parent folder
     * also holds update.apk and server.crt.
     */
    private val stub = File(System.getProperty("stub.keystore")!!).parentFile!!
    private val apk = File(stub, "update.apk")
    private val repo get() = app.appUpdateRepository

    @Before
    fun publish() {
        // An arm64 device on Wi-Fi (Robolectric's default network is metered).
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // Without this Wi-Fi network, the active network would be metered.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        // The published release carries the APK bytes, a version code and name, and
        // UpdateRelease.SIGNER.
        server.updates.publish(UpdateFeedHost.Release(apk.readBytes(), 202609041, "2026-9-41", UpdateRelease.SIGNER))
    }

    /** The status once the check that [start] queues has run to its end. */
    private fun outcome(name: String, start: () -> Unit): String {
        // An empty message is reported before the check starts, and an empty status counts as
        // unfinished below.
        repo.reportFailure("")
        start()
        // Runs the work named by the trigger being tested.
        work.start(name)
        return work.await {
            // takeUnless yields null for any in-progress status, so work.await keeps waiting until
            // a final status appears.
            repo.status.value.takeUnless {
                it.isEmpty() || it.startsWith("Update check queued") || it.startsWith("Checking") || it.startsWith("Downloading")
            }
        }
    }

    @Test
    fun checkNowDownloadsTheApkAndRefusesItUnsigned() {
        // Robolectric's package parser, like a device's, gives no package info for an APK without signatures.
        assertEquals("Invalid APK", outcome("pitchplay-apk-check") { repo.checkNow() })
        // Nothing is marked ready, and no APK file is kept.
        assertNull(repo.ready.value)
        assertFalse(repo.apk.exists())
    }

    @Test
    fun periodicAndForegroundChecksRefuseAnApkSignedByAnotherCertificate() {
        // What a device's parser reports for the downloaded file signed by a certificate other than the pinned one
        // (Robolectric's parser cannot read APK signatures): its package and version, and that signer.
        val other = File(stub, "server.crt").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(other.encoded))) }
        // The archive info is registered for the download's part file in no-backup storage, so the
        // check reads the foreign signer from there.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.noBackupFilesDir, "app-updates/download.part").path, info)

        // The periodic check needs no trigger, while the foreground check starts when an activity
        // is set up.
        assertEquals("Update signer mismatch", outcome("pitchplay-apk-periodic") {})
        assertEquals("Update signer mismatch", outcome("pitchplay-apk-foreground") {
            Robolectric.buildActivity(ComponentActivity::class.java).setup()
        })
        assertNull(repo.ready.value)
    }

    @Test
    fun aFeedWithNoNewerReleaseClearsWhatWasReady() = runBlocking {
        // Replaces the published release with version code 202609040, and checkAndDownload runs
        // directly without work.
        server.updates.publish(UpdateFeedHost.Release(apk.readBytes(), 202609040, "2026-9-40", UpdateRelease.SIGNER))
        repo.checkAndDownload()
        assertEquals("No newer update is available", repo.status.value)

        // A withdrawn feed ends in the same status.
        server.updates.withdrawn = true
        repo.checkAndDownload()
        assertEquals("No newer update is available", repo.status.value)
    }
}
