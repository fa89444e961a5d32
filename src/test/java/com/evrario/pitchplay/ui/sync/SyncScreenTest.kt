/*
 * Robolectric Compose tests of SyncScreen against a second PitchPlay instance (PeerApp) in the
 * same process, with discovery carried by the LoopbackNsdManager shadow. Each test puts the peer
 * into available mode before it shows the screen, and the screen's SyncViewModel then drives this
 * device's syncRepository. The first test follows a whole sync: discovery, tapping the peer,
 * approval on the peer's side, the result screen and its two buttons. The second test checks that
 * the activity's pause and resume take this device out of discovery and back in. tearDown cancels
 * both sessions before it closes the databases.
 */
package com.evrario.pitchplay.ui.sync

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.sync.AppTestRunner
import com.evrario.pitchplay.data.sync.PeerApp
import com.evrario.pitchplay.data.sync.SyncSessionState
import com.evrario.pitchplay.data.sync.enterAvailableModeAs
import com.evrario.pitchplay.stubs.LoopbackNsdManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(shadows = [LoopbackNsdManager::class])
class SyncScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private val app: PitchPlayApp = ApplicationProvider.getApplicationContext()
    /**
     * lazy defers newFolder until a test first uses the peer, after the TemporaryFolder rule has
     * created its root; calling newFolder earlier throws.
     */
    private val peer by lazy { PeerApp(app, "Tablet B", tmp.newFolder("peer-b")) }

    @After fun tearDown() {
        app.syncRepository.cancelSession()
        peer.sync.cancelSession()
        peer.db.close()
        PitchPlayDatabase.closeAndClear()
    }

    @Test
    fun syncsWithAListedDeviceThenGoesBackToTheLibrary() {
        // The peer must already be advertising so that this device can list it once the screen is
        // shown.
        peer.sync.enterAvailableModeAs(peer)
        AppPreferences.init(app)
        var toLibrary = 0
        compose.setContent {
            SyncScreen(onBack = {}, onSwitchWorkspace = { toLibrary++ }, viewModel = SyncViewModel(app))
        }
        // While the screen is shown this device is available and lists the other one.
        compose.waitUntil(15_000) { app.syncRepository.discoveredDevices.value.isNotEmpty() }
        compose.onNodeWithText("Tablet B").performClick()
        // The responder holds the session until it is approved, so the test approves on the peer's
        // side once that state is reached.
        compose.waitUntil(15_000) { peer.sync.sessionState.value is SyncSessionState.ResponderApprovalPending }
        peer.sync.approveSync()
        compose.waitUntil(15_000) { app.syncRepository.sessionState.value is SyncSessionState.InitiatorDone }
        compose.onNodeWithText("Libraries already in sync").assertExists()
        compose.onNodeWithText("Go to library").performClick()
        // Go to library calls onSwitchWorkspace exactly once.
        assertEquals(1, toLibrary)
        // Done goes back to the device list.
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(15_000) { app.syncRepository.sessionState.value is SyncSessionState.Available }
    }

    @Test
    fun leavesAvailableModeWhilePausedAndIsAvailableAgainOnResume() {
        peer.sync.enterAvailableModeAs(peer)
        AppPreferences.init(app)
        compose.setContent { SyncScreen(onBack = {}, onSwitchWorkspace = {}, viewModel = SyncViewModel(app)) }
        compose.waitUntil(15_000) { peer.sync.discoveredDevices.value.isNotEmpty() }
        // Moving from RESUMED to STARTED pauses the activity; the peer's list emptying shows that
        // this device stopped advertising.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.waitUntil(15_000) { peer.sync.discoveredDevices.value.isEmpty() }
        compose.waitForIdle()
        // After the pause, this device's session is Idle rather than Available.
        assertEquals(SyncSessionState.Idle, app.syncRepository.sessionState.value)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(15_000) { peer.sync.discoveredDevices.value.isNotEmpty() }
    }
}
