/*
 * Shows a dialog for editing lyrics by hand in a multi-line field seeded from initialLyrics. Save
 * passes the current text to onSave without trimming it, and Cancel or an outside dismissal calls
 * onDismiss. The dialog never closes itself; it goes away only when the caller stops composing it.
 */
package com.evrario.pitchplay.ui.lyrics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Edits the lyrics by hand; [onSave] gets the whole text. */
@Composable
fun LyricsEditDialog(initialLyrics: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // This remember has no key, so initialLyrics is read once at first composition. If the
    // caller's value changes while the dialog is open, the user's edits stay in place.
    var text by remember { mutableStateOf(initialLyrics) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsLyricsEditDialog.lyricsTitle,
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 400.dp),
            )
        },
        confirmButton = { TextButton(onClick = { onSave(text) }, content = ComposableSingletonsLyricsEditDialog.saveButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsLyricsEditDialog.cancelButtonText) },
    )
}
