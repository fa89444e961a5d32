/*
 * Signs in through the cloud account screen against the replacement server's cloud service, then
 * checks both the repository state and the text the screen shows. The repository wraps a
 * credential store on the Robolectric application context. The screen is given that same instance,
 * so the test can poll the state the screen itself updates.
 */
package com.evrario.pitchplay.ui.cloud

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.data.cloud.AndroidCloudCredentialStore
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudAccountScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = ReplacementServer.start()
    private val repository = CloudAccountRepository(AndroidCloudCredentialStore(ApplicationProvider.getApplicationContext<Context>()))

    @Test
    fun signingInShowsTheAccount() {
        // Registers the credentials that the two fields below type in, so the server has an
        // account to sign into.
        server.cloud.addAccount("ada", "secret")
        compose.setContent { CloudAccountScreen(repository, onBack = {}) }
        compose.onNodeWithText("Username or email").performTextInput("ada")
        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNodeWithText("Sign in").performScrollTo().performClick()
        // Waits on the repository status rather than on text, because sign-in finishes
        // asynchronously. The two text checks after it rely on the screen having recomposed from
        // that state.
        compose.waitUntil(5_000) { repository.state.value.status == CloudAccountRepository.Status.SIGNED_IN }
        compose.onNodeWithText("Signed in as ada").assertExists()
        // The second message confirms that signing in alone neither enrolls nor uploads the
        // library.
        compose.onNodeWithText("Signed in. Your library has not been enrolled or uploaded.").assertExists()
    }
}
