/*
 * Shows a server account screen that is driven entirely by the repository's state flow: the status
 * picks one of three bodies, a storage-locked notice, a sign-in form, or the signed-in device
 * list. Each user action launches a suspend repository call in the composition's coroutine scope,
 * and its outcome reaches the UI only through later state emissions. Two confirmation dialogs, for
 * revoking a device and for signing out, are driven by local remembered flags and drawn after the
 * scrolling column. While the repository reports busy, the text fields and the action buttons are
 * disabled.
 */
package com.evrario.pitchplay.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.cloud.CloudDevice
import com.evrario.pitchplay.data.prefs.AppPreferences

import kotlinx.coroutines.launch

/**
 * Only the remembered form fields and dialog flags are local state; everything else comes from the
 * repository, and onBack is called only by the Back button.
 */
@Composable
fun CloudAccountScreen(
    repository: CloudAccountRepository,
    onBack: () -> Unit,
) {
    // Every emission of the repository state recomposes the screen, and all branches below read
    // this one snapshot.
    val state by repository.state.collectAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The nickname is read from preferences once, on first composition; remember has no key, so a
    // later change to the preference does not overwrite what the user has typed.
    var nickname by remember { mutableStateOf(AppPreferences.deviceNickname.value) }
    // A non-null value opens the revoke dialog for that device, so only one revoke confirmation
    // can be pending at a time.
    var deviceToRevoke by remember { mutableStateOf<CloudDevice?>(null) }
    var confirmSignOut by remember { mutableStateOf(false) }
    // OFFLINE counts as signed in, so the device list stays visible rather than the sign-in form.
    val signedIn = state.status == CloudAccountRepository.Status.SIGNED_IN ||
            state.status == CloudAccountRepository.Status.OFFLINE
    val idle = !state.busy

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text(
            "Server account",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "sync.pitchplay.example",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The repository's message is shown in every status, above any progress bar or form.
        Text(state.message)

        if (state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // STORAGE_LOCKED is checked first, so it takes precedence over the signed-in test and
        // hides both the form and the device list.
        if (state.status == CloudAccountRepository.Status.STORAGE_LOCKED) {
            Text(
                "You can continue using your local library. Contact the " +
                        "administrator before resetting account storage.",
            )
        } else if (!signedIn) {
            // A non-null bound user id means the library is tied to an earlier account, so the
            // form adds a hint to reuse that account.
            if (state.boundUserId != null) {
                Text("Use the original account associated with this retained library.")
            }
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                enabled = idle,
                singleLine = true,
                label = { Text("Username or email") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                enabled = idle,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("Password") },
                modifier = Modifier.fillMaxWidth(),
            )
            // An edit that would exceed 100 characters is dropped as a whole rather than
            // truncated. For example, pasting 5 characters into a 98-character nickname gives 103,
            // so the field stays at 98.
            OutlinedTextField(
                value = nickname,
                onValueChange = { if (it.length <= 100) nickname = it },
                enabled = idle,
                singleLine = true,
                label = { Text("Device nickname") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Username and nickname must be non-blank, but the password only needs to be
            // non-empty, so a password of spaces is accepted. Because the click clears the
            // password, the button turns disabled at once and a retry needs the password typed
            // again.
            Button(
                onClick = {
                    // The password field is cleared at once; the captured value is submitted.
                    val submittedPassword = password
                    password = ""
                    scope.launch {
                        repository.signIn(username, submittedPassword, nickname)
                    }
                },
                enabled = idle && username.isNotBlank() &&
                        password.isNotEmpty() && nickname.isNotBlank(),
            ) { Text("Sign in") }
            TextButton(
                onClick = {
                    uriHandler.openUri(
                        "https://sync.pitchplay.example/account/password-reset/",
                    )
                },
            ) { Text("Forgot password?") }
            Text(
                "New accounts require an administrator invitation and email " +
                        "verification. Signing in does not upload or enroll " +
                        "your library.",
            )
        } else {
            Text(
                "Signed in as ${state.username.orEmpty()}",
                style = MaterialTheme.typography.titleMedium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Refresh and Renew login only launch repository calls; any new device list or
                // session status arrives through the collected state.
                OutlinedButton(
                    onClick = { scope.launch { repository.refreshDevices() } },
                    enabled = idle,
                ) { Text("Refresh") }
                TextButton(
                    onClick = { confirmSignOut = true },
                    enabled = idle,
                ) { Text("Sign out") }
            }
            TextButton(
                onClick = { scope.launch { repository.renewSession() } },
                enabled = idle,
            ) { Text("Renew login") }
            // Revoked devices stay in the list with an "Access revoked" line, and only active
            // devices get a Revoke button.
            state.devices.forEach { device ->
                HorizontalDivider()
                // The "(this device)" suffix appears only on the entry whose id equals the state's
                // device id.
                Text(
                    device.nickname + if (
                        device.id == state.deviceId
                    ) " (this device)" else "",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    if (device.revoked) "Access revoked" else
                        "Last contact: ${device.lastContact}",
                )
                if (!device.revoked) {
                    TextButton(
                        onClick = { deviceToRevoke = device },
                        enabled = idle,
                    ) { Text("Revoke") }
                }
            }
            // The hint appears only when the list is empty, which also covers the time before any
            // refresh has filled it.
            if (state.devices.isEmpty()) {
                Text("Refresh to see devices associated with this account.")
            }
        }
    }

    // The dialog keeps the chosen device; confirming clears the flag before launching the revoke,
    // so the dialog closes at once and the captured id is still the one sent.
    deviceToRevoke?.let { device ->
        AlertDialog(
            onDismissRequest = { deviceToRevoke = null },
            title = { Text("Revoke ${device.nickname}?") },
            text = {
                Text(
                    "The server will immediately reject this device. Its " +
                            "device row and audit history remain visible; rotate " +
                            "the passphrase afterward if key exposure is suspected.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deviceToRevoke = null
                    scope.launch { repository.revokeDevice(device.id) }
                }) { Text("Revoke") }
            },
            dismissButton = {
                TextButton(onClick = { deviceToRevoke = null }) { Text("Cancel") }
            },
        )
    }

    // Confirming resets the flag first and then launches sign-out; dismissing or Cancel only
    // resets the flag, so no repository call is made.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = { Text("Sign out?") },
            text = {
                Text(
                    "Sync settings will be disabled, but the current " +
                            "passphrase becomes the restore key for this retained " +
                            "library. Signing back in later remains blocked if " +
                            "that local key was lost or rotated, even when " +
                            "validation succeeds.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false
                    scope.launch { repository.signOut() }
                }) { Text("Sign out") }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) { Text("Cancel") }
            },
        )
    }
}
