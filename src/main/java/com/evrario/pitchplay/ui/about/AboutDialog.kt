/*
 * Shows a dismissible About dialog built from Material 3 parts. The one composable passes its
 * callback to both the dialog's outside-dismiss request and its close button, so each way of
 * leaving reports through the same path. The body stacks version, credit and project lines in a
 * column, with text from string resources and version data from BuildConfig.
 */
package com.evrario.pitchplay.ui.about

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evrario.pitchplay.BuildConfig
import com.evrario.pitchplay.R

/**
 * Minimal "About" surface: version (name + versionCode from the [BuildConfig]),
 * credit, and the open-source project link, with a close button.
 */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // The dialog keeps no visibility state of its own, so it stays on screen until the caller
    // stops composing it after onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_close))
            }
        },
        title = { Text(stringResource(R.string.about_title)) },
        text = {
            Column {
                // about_version is formatted with the version name first and the code second, so
                // its placeholders must accept them in that order.
                Text(
                    stringResource(
                        R.string.about_version,
                        BuildConfig.VERSION_NAME,
                        BuildConfig.VERSION_CODE,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.about_credit),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The 12dp gap, wider than the 8dp one above, sets the open-source block apart
                // from the version and credit lines.
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.about_open_source),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The link has no spacer after its label and uses the primary colour to stand out
                // from that label.
                Text(
                    stringResource(R.string.about_repo_url),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        },
    )
}
