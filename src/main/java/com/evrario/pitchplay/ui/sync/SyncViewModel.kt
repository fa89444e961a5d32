/*
 * Exposes the app-wide sync repository's session state and discovered-device list to the UI as
 * StateFlows, and passes each user action straight to the repository. The view model keeps no
 * state of its own beyond those flows, so the repository decides which steps are allowed and in
 * what order. The only work it does itself is opening the system settings page that lets this app
 * install packages.
 */
package com.evrario.pitchplay.ui.sync

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.sync.DiscoveredDevice
import com.evrario.pitchplay.data.sync.SyncDecision
import com.evrario.pitchplay.data.sync.SyncRepository
import com.evrario.pitchplay.data.sync.SyncSessionState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Thin adapter over the app-scoped [SyncRepository]. Holds its flows as
 * [StateFlow]s in viewModelScope and delegates every action to it.
 */
class SyncViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the running Application to be PitchPlayApp; any other Application type
     * throws ClassCastException.
     */
    private val repo = (app as PitchPlayApp).syncRepository

    /**
     * Eagerly starts collecting at construction and keeps going until viewModelScope is cleared;
     * until the repository emits, readers see Idle.
     */
    val sessionState: StateFlow<SyncSessionState> =
        repo.sessionState.stateIn(viewModelScope, SharingStarted.Eagerly, SyncSessionState.Idle)

    val discoveredDevices: StateFlow<List<DiscoveredDevice>> =
        repo.discoveredDevices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Passed through unchanged rather than wrapped with stateIn, so it has no initial value.
     */
    val installConfirmIntent: SharedFlow<Intent> = repo.installConfirmIntent

    fun onScreenShown() = repo.enterAvailableMode()

    fun onSelectDevice(device: DiscoveredDevice) = repo.syncWith(device)

    fun onCancel() = repo.cancelSession()

    fun onConfirmLinkedMedia(selectedKeys: Set<String>?) = repo.confirmLinkedMedia(selectedKeys)

    fun onRequestUpgrade() = repo.requestUpgrade()

    fun onSkipUpgrade() = repo.skipUpgrade()

    fun onCancelUpgrade() = repo.cancelUpgrade()

    fun onConfirmResolutions(decisions: List<SyncDecision>) = repo.submitResolutions(decisions)


    fun onInstallPermissionGranted() = repo.confirmPermissionGranted()

    /** Re-reads the live OS permission state. */
    fun recheckInstallPermission(): Boolean = repo.recheckInstallPermission()

    fun onDenyInstallPermission() = repo.denyInstallPermission()

    fun onApproveSync() = repo.approveSync()

    fun onDenySync() = repo.denySync()

    /** Opens the system "install unknown apps" settings screen for this package. */
    fun openInstallPermissionSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // The package URI opens the setting for this app alone rather than the list of all
            // apps.
            data = Uri.parse("package:${getApplication<Application>().packageName}")
            // Needed because the activity is started from the Application context, not from an
            // Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        getApplication<Application>().startActivity(intent)
    }

    companion object {
        /**
         * Takes the Application from CreationExtras, so the cast fails if APPLICATION_KEY is
         * missing.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                SyncViewModel(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application) as T
        }
    }
}
