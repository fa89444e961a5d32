/*
 * Draws the sync page from two SyncViewModel flows, the session state and the discovered devices,
 * and picks one panel per state in a single when. Every button goes back to a view-model method or
 * to a small action object bound to the view model. The screen also drives availability: one
 * remembered screen-shown action runs on each resume, again when the session falls back to Idle
 * while resumed, and from the Retry button, and the pause-or-dispose result ends it.
 * Install-confirmation intents from the view model are started as activities while the screen is
 * composed. Local choices (selected media, conflict decisions) stay in remember blocks keyed on
 * the state's lists and reach the view model only on confirm.
 */
package com.evrario.pitchplay.ui.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evrario.pitchplay.data.sync.SyncDecision
import com.evrario.pitchplay.data.sync.SyncSessionState
import com.evrario.pitchplay.ui.sync.ComposableSingletonsSyncScreenKt as Labels

/**
 * The LAN sync page. While it is shown this device is available: it advertises itself, lists the
 * devices it finds and waits for requests. Every session state has its own panel, and each
 * control hands straight to [SyncViewModel].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncScreen(
    onBack: () -> Unit,
    onSwitchWorkspace: () -> Unit,
    viewModel: SyncViewModel = viewModel(factory = SyncViewModel.Factory),
) {
    // collectAsStateWithLifecycle stops collecting below STARTED, so a backgrounded screen keeps
    // the last state it saw until it is started again.
    val state by viewModel.sessionState.collectAsStateWithLifecycle()
    val devices by viewModel.discoveredDevices.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered per view model so that the resume effect, the Idle effect and the Retry button
    // all call one and the same action object.
    val screenShown = remember(viewModel) { SyncScreenShownAction(viewModel) }

    // The flow keeps no intent, so it is collected for as long as the screen is composed.
    LaunchedEffect(viewModel) { viewModel.installConfirmIntent.collect { context.startActivity(it) } }
    // Read here because the Idle effect below must check, at the time it runs, that the screen is
    // still resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The block runs on every ON_RESUME, so each return to the screen calls screenShown again; the
    // result it returns runs on ON_PAUSE or when the effect leaves composition.
    LifecycleResumeEffect(viewModel) {
        screenShown()
        // This object receives the effect scope and the view model and supplies the
        // pause-or-dispose step that pairs with the screenShown call above.
        SyncPauseOrDisposeEffectResult(this, viewModel)
    }
    // A cancelled session leaves Idle; the open screen makes the device available again, but not
    // while it is paused, which leaves Available mode on purpose.
    LaunchedEffect(state is SyncSessionState.Idle) {
        // The key is a Boolean, so the effect restarts only when Idle-ness flips, for example from
        // InitiatorDone to Idle after onCancel; when it flips to false it restarts too, but the if
        // then does nothing.
        if (state is SyncSessionState.Idle && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) screenShown()
    }

    // Each control goes through a Labels member for its label, title or icon; only the dynamic
    // texts are built inline.
    Scaffold(
        topBar = {
            TopAppBar(
                title = Labels.syncTitle,
                navigationIcon = { IconButton(onClick = onBack, content = Labels.backIcon) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // s is the captured value, so the smart casts in the branches hold for that value for
            // the whole branch.
            when (val s = state) {
                // Idle and Available share the device list, so the page looks the same before and
                // after the device starts advertising.
                SyncSessionState.Idle, is SyncSessionState.Available -> {
                    Text("Looking for devices with the Sync screen open…")
                    LazyColumn {
                        // deviceId is the item key, so ids must be unique within the list:
                        // LazyColumn throws on a repeated key.
                        items(devices, key = { it.deviceId }) { device ->
                            ListItem(
                                headlineContent = { Text(device.name) },
                                supportingContent = { Text("v${device.versionName} (build ${device.versionCode})") },
                                modifier = Modifier.clickable { viewModel.onSelectDevice(device) },
                            )
                        }
                    }
                }
                is SyncSessionState.InitiatorConnecting -> Waiting(
                    "Waiting for ${s.peerName} to allow the sync…",
                    SyncCancelConnectingAction(viewModel), Labels.cancelConnectingLabel,
                )
                // InitiatorComparing, like the other branches without "is", is matched by equality
                // rather than by type.
                SyncSessionState.InitiatorComparing -> Waiting(
                    "Comparing libraries…", SyncCancelComparingAction(viewModel), Labels.cancelComparingLabel,
                )
                is SyncSessionState.InitiatorVersionCheck -> ApkUpgradeDialog(
                    peerVersionName = s.peerVersionName,
                    peerVersionCode = s.peerVersionCode,
                    upgradeAvailable = s.upgradeAvailable,
                    peerName = s.peerName,
                    iAmNewer = s.iAmNewer,
                    onInstall = viewModel::onRequestUpgrade,
                    onSkip = viewModel::onSkipUpgrade,
                    onCancel = viewModel::onCancelUpgrade,
                )
                is SyncSessionState.InitiatorDiffSummary -> Waiting(
                    "${s.newOnLocal} new here, ${s.newOnPeer} new there, ${s.audioGaps} missing audio, " +
                        "${s.conflicts} conflict(s)",
                    SyncCancelDiffSummaryAction(viewModel), Labels.cancelComparingLabel,
                )
                is SyncSessionState.LinkedMediaConsent -> {
                    // Remembered per view model, so a recomposition reuses the same action object.
                    val confirm = remember(viewModel) { SyncConfirmLinkedMediaAction(viewModel) }
                    // Keyed on s.choices: a new choice list clears the selection, and the
                    // selection starts empty, so nothing is picked until the user ticks it.
                    var selected by remember(s.choices) { mutableStateOf(emptySet<String>()) }
                    Text("${s.peerName} uses the same private library. Choose the matching media files to copy:")
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Choices are keyed by choice.key, which is also the value stored in the
                        // selection, so keys must be unique.
                        items(s.choices, key = { it.key }) { choice ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Each toggle assigns a new set (selected + key or selected -
                                // key), and that assignment to the state is what recomposes the
                                // checkbox.
                                Checkbox(
                                    checked = choice.key in selected,
                                    onCheckedChange = { selected = if (it) selected + choice.key else selected - choice.key },
                                )
                                // availableLocally picks the direction shown: send when this
                                // device has the file, receive when it does not.
                                Text("${choice.songTitle} · ${choice.role} · " +
                                    if (choice.availableLocally) "send" else "receive")
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel passes null while Continue passes a set, so Continue with nothing
                        // ticked still hands over an empty set rather than null.
                        OutlinedButton(onClick = { confirm(null) }, content = Labels.cancelLinkedMediaLabel)
                        Button(onClick = { confirm(selected) }, content = Labels.continueWithSelectedLabel)
                    }
                }
                is SyncSessionState.InitiatorResolvingConflicts -> {
                    // Remembered per view model, so a recomposition reuses the same action object.
                    val confirm = remember(viewModel) { SyncConfirmResolutionsAction(viewModel) }
                    // Keyed on s.conflicts: a new conflict list drops any edited decisions and
                    // starts again from the defaults.
                    var decisions by remember(s.conflicts) {
                        // Every conflict starts with SyncDecision(songId) and its other parameters
                        // left at their defaults; associate builds an insertion-ordered map, so
                        // with a repeated songId the last one wins.
                        mutableStateOf(s.conflicts.associate { it.songId to SyncDecision(it.songId) })
                    }
                    // The Box puts the button row on top of the list at its bottom end instead of
                    // below it.
                    Box(modifier = Modifier.fillMaxSize()) {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // getValue below always finds an entry, because decisions was built
                            // from this same s.conflicts under the remember key.
                            items(s.conflicts, key = { it.songId }) { conflict ->
                                ConflictResolutionCard(
                                    conflict = conflict,
                                    decision = decisions.getValue(conflict.songId),
                                    onDecisionChange = { decisions = decisions + (conflict.songId to it) },
                                )
                            }
                            // A trailing item after the last card, since the button row is drawn
                            // over the bottom of the list.
                            item(content = Labels.listEndSpacer)
                        }
                        Row(
                            modifier = Modifier.align(Alignment.BottomEnd),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Cancels through the view-model method directly, without an action
                            // object.
                            OutlinedButton(onClick = viewModel::onCancel, content = Labels.cancelConflictsLabel)
                            // values.toList() follows the map's insertion order, so decisions
                            // arrive in the order of s.conflicts, with one decision per distinct
                            // songId.
                            Button(onClick = { confirm(decisions.values.toList()) }) {
                                Text("Sync ${s.conflicts.size} song(s) with these choices")
                            }
                        }
                    }
                }
                is SyncSessionState.InitiatorTransferring -> {
                    // Remembered per view model, so a recomposition reuses the same action object.
                    val cancel = remember(viewModel) { SyncCancelTransferAction(viewModel) }
                    // doneCount and totalCount count whole items, while the bar below shows
                    // progress within the current item only.
                    Text("${s.direction} ${s.currentItem} (${s.doneCount} of ${s.totalCount})")
                    // Progress within the current item, for example 45 for 45 %.
                    Progress(s.currentItemProgressPct)
                    OutlinedButton(onClick = { cancel() }, content = Labels.cancelTransferLabel)
                }
                SyncSessionState.InitiatorCommitting -> {
                    Text("Saving changes…")
                    // -1 asks Progress for the indeterminate spinner, since the commit reports no
                    // percentage.
                    Progress(-1)
                }
                // ResponderWaiting is a single object, like InitiatorComparing, so it is matched
                // by equality.
                SyncSessionState.ResponderWaiting -> Waiting(
                    "Waiting for the other device…", SyncCancelResponderWaitingAction(viewModel), Labels.cancelResponderLabel,
                )
                is SyncSessionState.ResponderApprovalPending -> {
                    // The seconds come from s.countdown, so the text updates only when the view
                    // model emits a new state.
                    Text("${s.initiatorName} wants to sync with this device. Denied automatically in ${s.countdown} s.")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Deny and Allow now only call the view model; the screen leaves the
                        // countdown to the view model.
                        OutlinedButton(onClick = viewModel::onDenySync, content = Labels.denyLabel)
                        Button(onClick = viewModel::onApproveSync, content = Labels.allowNowLabel)
                    }
                }
                is SyncSessionState.ResponderSyncing -> {
                    val cancel = remember(viewModel) { SyncCancelResponderSyncingAction(viewModel) }
                    Text("Syncing with ${s.initiatorName}: ${s.statusLine}")
                    Progress(s.progressPct)
                    OutlinedButton(onClick = { cancel() }, content = Labels.cancelResponderLabel)
                }
                // Dismissing the dialog from outside its buttons counts as a denial, the same as
                // the Cancel button.
                SyncSessionState.NeedsInstallPermission -> AlertDialog(
                    onDismissRequest = viewModel::onDenyInstallPermission,
                    title = Labels.permissionTitle,
                    text = { Text("Allow PitchPlay to install apps, then come back and continue.") },
                    confirmButton = {
                        TextButton(onClick = { viewModel.recheckInstallPermission() }, content = Labels.continueLabel)
                    },
                    dismissButton = {
                        Row {
                            // This only opens the settings; nothing changes until Continue
                            // triggers the recheck.
                            TextButton(onClick = viewModel::openInstallPermissionSettings, content = Labels.openSettingsLabel)
                            // Cancel and outside-dismiss both end in onDenyInstallPermission.
                            TextButton(onClick = viewModel::onDenyInstallPermission, content = Labels.cancelPermissionLabel)
                        }
                    },
                )
                is SyncSessionState.ApkTransferring -> {
                    // The app transfer is an ordinary progress panel; onCancel is its only way
                    // out.
                    Text("Transferring the app…")
                    // A percentage from the state; a negative value would show the spinner instead
                    // of the bar.
                    Progress(s.progressPct)
                    // Cancel here goes through onCancel by method reference, like the other plain
                    // exits.
                    OutlinedButton(onClick = viewModel::onCancel, content = Labels.cancelApkLabel)
                }
                // Nothing is shown until the system install dialog finishes or the user presses
                // Done.
                SyncSessionState.ApkInstallPending -> {
                    // The restart itself is not done by this screen.
                    Text("Finish the install in the system dialog. The app restarts once it is installed.")
                    // Done only calls onCancel; it does not wait for the install.
                    OutlinedButton(onClick = viewModel::onCancel, content = Labels.doneLabel)
                }
                is SyncSessionState.LegacyShareRequired -> {
                    // Shown when the two devices don't share a private library; the only ways on
                    // are dismissing or leaving for the library.
                    Text("${s.peerName} and this device don't both use the same private library. " +
                        "Share songs from the library instead.")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Dismiss calls onCancel, the same exit as the other panels.
                        OutlinedButton(onClick = viewModel::onCancel, content = Labels.dismissLabel)
                        // The library button goes to the caller's onSwitchWorkspace rather than to
                        // the view model.
                        Button(onClick = onSwitchWorkspace, content = Labels.goToLibraryLabel)
                    }
                }
                is SyncSessionState.InitiatorDone -> Finished(s.summary, viewModel::onCancel, onSwitchWorkspace)
                is SyncSessionState.ResponderDone -> Finished(s.summary, viewModel::onCancel, onSwitchWorkspace)
                is SyncSessionState.Error -> {
                    // The message is shown as given by the state.
                    Text(s.message)
                    // Two ways out of an error: dismiss or retry.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = viewModel::onCancel, content = Labels.dismissLabel)
                        // Retry calls the same screen-shown action as a resume, so it makes the
                        // device available again rather than repeating the failed session.
                        Button(onClick = { screenShown() }, content = Labels.retryLabel)
                    }
                }
            }
        }
    }
}

/**
 * Shared panel for states that can only be waited out or cancelled: their text, a spinner and a
 * cancel button.
 */
@Composable
private fun Waiting(text: String, onCancel: () -> Any?, cancelLabel: @Composable RowScope.() -> Unit) {
    Text(text)
    Progress(-1)
    // onCancel returns Any? so that the Function0<Any?> action objects can be passed in, and the
    // lambda drops the result to fit onClick.
    OutlinedButton(onClick = { onCancel() }, content = cancelLabel)
}

/** A determinate bar for 0..100, an indeterminate spinner when no progress is known. */
@Composable
private fun Progress(pct: Int) {
    // Maps 0..100 to a 0..1 fraction, for example 45 to 0.45; any negative value shows the
    // spinner, while 0 shows an empty bar.
    if (pct >= 0) LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
    else CircularProgressIndicator()
}

/**
 * Shared by InitiatorDone and ResponderDone; the caller passes onCancel as onDone.
 */
@Composable
private fun Finished(summary: String, onDone: () -> Unit, onSwitchWorkspace: () -> Unit) {
    // The summary appears next to a check icon, on the same row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Labels.checkCircleIcon()
        Text(summary)
    }
    // The action buttons sit on their own row below the summary.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Done runs whatever the caller passed, here the view model's onCancel.
        OutlinedButton(onClick = onDone, content = Labels.doneLabel)
        // Goes to the library through the caller's onSwitchWorkspace.
        Button(onClick = onSwitchWorkspace, content = Labels.goToLibraryLabel)
    }
}
