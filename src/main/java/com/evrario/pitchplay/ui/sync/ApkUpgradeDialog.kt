package com.evrario.pitchplay.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shown when the two devices run different builds. Offers to move the newer
 * app to the device that has the older one.
 *
 * @param iAmNewer True when this device has the newer build.
 */
@Composable
fun ApkUpgradeDialog(
    peerVersionName: String,
    peerVersionCode: Int,
    upgradeAvailable: Boolean,
    peerName: String,
    iAmNewer: Boolean,
    onInstall: () -> Unit,
    onSkip: () -> Unit,
    onCancel: () -> Unit,
) {
    // Back press or tapping outside calls onCancel, the same as the Cancel button, never onSkip,
    // so dismissing never goes on to sync.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            if (upgradeAvailable) {
                // With no upgrade available the confirm slot stays empty, leaving only skip or
                // cancel.
                TextButton(onClick = onInstall) {
                    // The label follows the direction: iAmNewer sends this build to the peer,
                    // otherwise this device takes the peer's build.
                    Text(if (iAmNewer) "Send Update" else "Get Update")
                }
            }
        },
        dismissButton = { TextButton(onClick = onSkip) { Text("Skip update & sync") } },
        title = { Text("Update needed") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shown even when no install is offered, so the version mismatch is always stated.
                Text("$peerName is running v$peerVersionName (build $peerVersionCode).")
                if (upgradeAvailable) {
                    if (iAmNewer) {
                        Text(
                            "Send this device's app to $peerName and install it there? " +
                                "$peerName will restart, then you can sync again.",
                        )
                    } else {
                        Text(
                            "Get $peerName's newer app and install it on this device? " +
                                "This device will restart, then you can sync again.",
                        )
                    }
                    // The install flow needs the receiving device to opt in and
                    // the two APKs to be signed with the same key.
                    Text(
                        "The receiving device must allow installs from this app, and " +
                            "both must be signed with the same key.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Cancel lives in the text column because AlertDialog has only two button slots
                // and skip holds the dismiss slot.
                TextButton(onClick = onCancel, content = ComposableSingletonsApkUpgradeDialogKt.cancelLabel)
            }
        },
    )
}
