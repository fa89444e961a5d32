/*
 * Builds the settings screen in Compose. It reads state flows from a SettingsViewModel and from
 * the app's update repository, draws them as titled sections, and sends each tap, switch change or
 * picked file back to one of those two owners. System document pickers give the chosen URI to the
 * view model. The backup, import and APK-share states it publishes then drive progress bars,
 * dismissible messages, the restore confirmation dialog and the share chooser. The small private
 * composables at the end give the repeated rows one shared layout.
 */
package com.evrario.pitchplay.ui.settings

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.prefs.LayoutMode
import com.evrario.pitchplay.data.prefs.ThemeMode
import com.evrario.pitchplay.data.share.SongPackageExporter.Companion.formatBytes
import com.evrario.pitchplay.data.update.UpdateInstallActivity
import com.evrario.pitchplay.ui.about.AboutDialog
import java.text.DateFormat
import java.util.Date

/** Cloud screens, appearance, downloads, storage, backup, import, sharing, LAN sync, updates, About. */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenCloudAccount: () -> Unit,
    onOpenPersonalSync: () -> Unit,
    onOpenCloudMedia: () -> Unit,
    onOpenGroupCatalog: () -> Unit,
) {
    val vm: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory)
    val context = LocalContext.current
    // The update flows and actions come from the application's repository rather than the view
    // model, so the cast assumes the running Application is a PitchPlayApp; any other Application
    // class would throw here.
    val updates = (context.applicationContext as PitchPlayApp).appUpdateRepository
    val themeMode by vm.themeMode.collectAsState()
    val layoutMode by vm.layoutMode.collectAsState()
    val lyricsFontSp by vm.lyricsFontSp.collectAsState()
    val downloadVideo by vm.downloadVideoForNewSongs.collectAsState()
    val profiles by vm.downloadProfileSnapshots.collectAsState()
    val cacheSize by vm.cacheSizeBytes.collectAsState()
    val videoCacheSize by vm.videoCacheSizeBytes.collectAsState()
    val audioFiles by vm.songCount.collectAsState()
    val freeSpace by vm.availableStorageBytes.collectAsState()
    val backupState by vm.backupState.collectAsState()
    val restoreAutoYoutube by vm.restoreAutoYoutube.collectAsState()
    val restoreAutoGenius by vm.restoreAutoGenius.collectAsState()
    val importState by vm.importState.collectAsState()
    val apkShareState by vm.apkShareState.collectAsState()
    val nickname by vm.deviceNickname.collectAsState()
    val syncDevices by vm.syncDevices.collectAsState()
    val updateStatus by updates.status.collectAsState()
    val automatic by updates.automatic.collectAsState()
    val metered by updates.metered.collectAsState()
    val ready by updates.ready.collectAsState()
    var showAbout by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // Calls refresh every time the screen resumes. That includes coming back from the file
    // pickers, the share chooser or the install screen started below.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    // A null URI means the user cancelled the picker, so the let does nothing and the view model
    // is never called. The same holds for the restore and import launchers below.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let(vm::exportTo)
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::prepareRestore)
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::importSong)
    }
    // Keyed on the share state, so this runs each time that state changes. On Ready it opens the
    // chooser and then dismisses the state. The dismiss moves the state off Ready, so the chooser
    // is not opened a second time when this composable re-enters composition, and a later share
    // can reach Ready again and fire.
    LaunchedEffect(apkShareState) {
        (apkShareState as? ApkShareState.Ready)?.let {
            context.startActivity(Intent.createChooser(it.intent, "Share PitchPlay"))
            vm.dismissApkShareState()
        }
    }

    // The whole settings body is one vertical scroll, padded inside the system bars so the back
    // row and the last entries are not drawn under them.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Settings", style = MaterialTheme.typography.titleLarge)
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Section("Cloud")
            LinkRow("Cloud account", onOpenCloudAccount)
            LinkRow("Personal sync", onOpenPersonalSync)
            LinkRow("Cloud media", onOpenCloudMedia)
            LinkRow("Group catalog", onOpenGroupCatalog)

            Section("Appearance")
            Text("Theme")
            ChipRow {
                ThemeMode.entries.forEach { mode ->
                    FilterChip(selected = mode == themeMode, onClick = { vm.setThemeMode(mode) }, label = { Text(mode.label) })
                }
            }
            Text("Layout")
            ChipRow {
                LayoutMode.entries.forEach { mode ->
                    FilterChip(selected = mode == layoutMode, onClick = { vm.setLayoutMode(mode) }, label = { Text(mode.label) })
                }
            }
            // The line under the chips shows the description of whichever layout is selected, so
            // it changes as soon as the flow emits the new mode.
            Text(layoutMode.description, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Lyrics font", modifier = Modifier.weight(1f))
                // Only a step of -1 or +1 is sent. Any limit on the size is applied in the view
                // model and shown through the lyricsFontSp flow.
                IconButton(onClick = { vm.adjustLyricsFontSize(-1) }) { Icon(Icons.Default.Remove, "Smaller lyrics") }
                Text("$lyricsFontSp sp")
                IconButton(onClick = { vm.adjustLyricsFontSize(1) }) { Icon(Icons.Default.Add, "Larger lyrics") }
            }

            Section("Downloads")
            SwitchRow("Download video for new songs", downloadVideo, vm::setDownloadVideoForNewSongs)
            Text("Download client ranking", style = MaterialTheme.typography.titleSmall)
            // Profiles are listed in the order the snapshot list gives them, and the shown rank is
            // the index plus one.
            profiles.forEachIndexed { i, snapshot ->
                val stats = snapshot.stats
                // A lastUsedAt of zero or less counts as never used, so no date suffix is added.
                val last = if (stats.lastUsedAt > 0) " · last ${formatDate(stats.lastUsedAt)}" else ""
                // The rate is scaled to a percent and cut down by toInt, not rounded. For example,
                // 7 ok out of 8 gives 0.875, which shows as 87%.
                Text(
                    "${i + 1}. ${snapshot.profile.displayName}: ${stats.successCount} ok, ${stats.failCount} failed, " +
                        "${(stats.successRate * 100).toInt()}%$last",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The callback object is remembered per view model, so each recomposition passes the
            // same onClick instance instead of a new lambda.
            OutlinedButton(onClick = remember(vm) { ResetDownloadProfileStatsFunction(vm) }) { Text("Reset ranking") }

            Section("Storage")
            Text("Cache: ${formatBytes(cacheSize)} (video ${formatBytes(videoCacheSize)})")
            Text("Audio files: $audioFiles")
            Text("Free space: ${formatBytes(freeSpace)}")

            Section("Backup")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The launcher's contract sets the MIME type to application/json, and this string
                // is only the suggested file name the user can change.
                Button(onClick = { exportLauncher.launch("pitchplay-backup.json") }) { Text("Export library") }
                Button(onClick = { restoreLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("Restore library") }
            }
            SwitchRow("Auto-download audio after restore", restoreAutoYoutube, vm::setRestoreAutoYoutube)
            SwitchRow("Auto-fetch lyrics after restore", restoreAutoGenius, vm::setRestoreAutoGenius)
            // The RestoreReady state falls through to else here because it is shown as the dialog
            // after this Column. Idle-like states show nothing.
            when (val s = backupState) {
                BackupUiState.Working -> LinearProgressIndicator(Modifier.fillMaxWidth())
                is BackupUiState.ExportDone -> Message("Library exported (${formatBytes(s.bytes)})", vm::dismissBackupState)
                is BackupUiState.RestoreDone -> Message("Restored ${s.songCount} songs", vm::dismissBackupState)
                is BackupUiState.Error -> Message(s.message, vm::dismissBackupState)
                else -> Unit
            }

            Section("Import")
            Button(onClick = { importLauncher.launch(arrayOf("*/*")) }) { Text("Import song file") }
            when (val s = importState) {
                ImportUiState.Working -> LinearProgressIndicator(Modifier.fillMaxWidth())
                is ImportUiState.Success -> Message("Imported ${s.title}", vm::dismissImportState)
                is ImportUiState.Duplicate -> Message("${s.title} is already in the library", vm::dismissImportState)
                is ImportUiState.Error -> Message(s.message, vm::dismissImportState)
                else -> Unit
            }

            Section("Share")
            // The button is disabled while the APK is being prepared, so repeated taps cannot
            // start overlapping shares.
            Button(onClick = vm::shareApk, enabled = apkShareState != ApkShareState.Working) { Text("Share PitchPlay (APK)") }
            (apkShareState as? ApkShareState.Error)?.let { Message(it.message, vm::dismissApkShareState) }

            Section("LAN sync")
            // The field keeps what is typed; the whole name is stored when the edit ends (Done, or focus leaves).
            var nicknameDraft by remember(nickname) { mutableStateOf(nickname) }
            OutlinedTextField(
                value = nicknameDraft,
                onValueChange = { nicknameDraft = it },
                label = { Text("Device nickname") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    // The draft is saved only when focus leaves and the text differs from the
                    // stored name. Pressing Done clears focus, so it takes the same path.
                    if (!it.isFocused && nicknameDraft != nickname) {
                        vm.setDeviceNickname(nicknameDraft)
                        // The draft is reset to the flow's current value right after the call, so
                        // the field shows what the view model holds rather than the raw typed
                        // text.
                        nicknameDraft = vm.deviceNickname.value
                    }
                },
            )
            // An empty device list shows a placeholder line. For each device, a null lastSyncAt
            // reads as never synced.
            if (syncDevices.isEmpty()) Text("No synced devices", style = MaterialTheme.typography.bodySmall)
            syncDevices.forEach { device ->
                Text(
                    device.nickname + (device.lastSyncAt?.let { " · last sync ${formatDate(it)}" } ?: " · never synced"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Section("App updates")
            Text(updateStatus, style = MaterialTheme.typography.bodySmall)
            // The repository wrappers are remembered per repository instance, keeping the same
            // callback objects across recompositions, the same as the reset button above.
            SwitchRow("Check automatically", automatic, remember(updates) { SetAutomaticFunction(updates) })
            SwitchRow("Allow metered networks", metered, remember(updates) { SetMeteredFunction(updates) })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = remember(updates) { CheckNowFunction(updates) }) { Text("Check now") }
                // The install button appears only while the repository reports a ready release,
                // and it hands off to UpdateInstallActivity.
                ready?.let { release ->
                    Button(onClick = { context.startActivity(Intent(context, UpdateInstallActivity::class.java)) }) {
                        Text("Install ${release.versionName}")
                    }
                }
            }

            HorizontalDivider()
            // This only sets local state, and the About dialog is drawn after the scrolling column
            // so it sits over the whole screen.
            LinkRow("About", { showAbout = true })
        }
    }

    (backupState as? BackupUiState.RestoreReady)?.let { s ->
        val preview = s.preview
        // Shown while the backup state is RestoreReady. Cancel and outside dismissal both clear
        // that state. Restore passes the same preview back to the view model to carry out the
        // restore.
        AlertDialog(
            onDismissRequest = vm::dismissBackupState,
            title = { Text("Restore library?") },
            text = {
                Column {
                    // createdAt is placed into the text as it is, with no formatDate call, so it
                    // appears in whatever form its toString gives.
                    Text("${preview.songCount} songs, backup of ${preview.createdAt}")
                    Text("About ${formatBytes(preview.estimatedDownloadBytes)} to download")
                    Text(preview.cloudRestoreNotice, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = { vm.confirmRestore(preview) }) { Text("Restore") } },
            dismissButton = { TextButton(onClick = vm::dismissBackupState) { Text("Cancel") } },
        )
    }
    if (showAbout) AboutDialog(onDismiss = { showAbout = false })
}

/**
 * Epoch milliseconds are formatted with the default locale's short date and short time styles. A
 * new formatter is made on every call.
 */
private fun formatDate(millis: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))

@Composable
private fun Section(title: String) {
    // Top padding separates each heading from the section above it, and the primary color marks it
    // as a heading rather than a row.
    Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 12.dp))
}

@Composable
private fun LinkRow(label: String, onClick: () -> Unit) {
    // The click area fills the full width and includes the vertical padding, so the whole row is
    // tappable, not just the text.
    Text(label, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp))
}

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // The chips scroll sideways, so every mode stays reachable when the labels are wider than the
    // screen.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // The switch does not keep its own state. It shows the flow value passed in and reports a
        // change through onChange, so it moves only once the owner's flow emits the new value.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Message(text: String, onDismiss: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        // OK only calls the given dismiss action. The message disappears when that action changes
        // the state it was drawn from.
        TextButton(onClick = onDismiss) { Text("OK") }
    }
}
