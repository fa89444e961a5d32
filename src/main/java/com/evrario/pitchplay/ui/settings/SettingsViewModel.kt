/*
 * Backs the settings screen. It exposes storage figures, preference values and the progress of
 * backup, song import and APK sharing as StateFlows, and passes user actions on to AppPreferences,
 * BackupManager, SongPackageImporter, ApkPackageExporter and ProfileRegistry. Each long-running
 * action launches on viewModelScope, sets its state to Working, then replaces it with a done or
 * Error state; the matching dismiss method puts it back to Idle. A restore takes two calls:
 * prepareRestore builds a RestorePreview, and confirmRestore consumes it later. refresh runs once
 * at construction and again whenever the screen asks.
 */
package com.evrario.pitchplay.ui.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.work.WorkManager
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.backup.BackupManager
import com.evrario.pitchplay.data.backup.RestorePreview
import com.evrario.pitchplay.data.db.SyncDevice
import com.evrario.pitchplay.data.download.ProfileRegistry
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.prefs.LayoutMode
import com.evrario.pitchplay.data.prefs.ThemeMode
import com.evrario.pitchplay.data.share.ApkPackageExporter
import com.evrario.pitchplay.data.share.ImportResult
import com.evrario.pitchplay.data.share.SongPackageImporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    companion object {
        val Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // The Application comes from CreationExtras; the cast to a non-null Application
                // throws if the extras carry no application.
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                return SettingsViewModel(application) as T
            }
        }
    }

    /**
     * Holds the .m4a bytes under filesDir/audio plus every byte under filesDir/video. It stays 0
     * until the first refresh finishes.
     */
    private val _cacheSizeBytes = MutableStateFlow(0L)
    val cacheSizeBytes: StateFlow<Long> = _cacheSizeBytes.asStateFlow()

    /** Combined size of all files under the video directory, in bytes. */
    private val _videoCacheSizeBytes = MutableStateFlow(0L)
    val videoCacheSizeBytes: StateFlow<Long> = _videoCacheSizeBytes.asStateFlow()

    /**
     * Counts the .m4a files found anywhere under filesDir/audio, so each such file counts as one
     * song.
     */
    private val _songCount = MutableStateFlow(0)
    val songCount: StateFlow<Int> = _songCount.asStateFlow()

    /** Usable space on the volume holding the app's files directory, in bytes. */
    private val _availableStorageBytes = MutableStateFlow(0L)
    val availableStorageBytes: StateFlow<Long> = _availableStorageBytes.asStateFlow()

    /**
     * Replaced as a whole list on every refresh and on every stats reset.
     */
    private val _downloadProfileSnapshots = MutableStateFlow<List<ProfileRegistry.ProfileSnapshot>>(emptyList())
    val downloadProfileSnapshots: StateFlow<List<ProfileRegistry.ProfileSnapshot>> =
        _downloadProfileSnapshots.asStateFlow()

    /**
     * These are the AppPreferences flows themselves, not copies, so the setters below show up here
     * without calling refresh.
     */
    val lyricsFontSp: StateFlow<Int> = AppPreferences.lyricsFontSp
    val themeMode: StateFlow<ThemeMode> = AppPreferences.themeMode
    val layoutMode: StateFlow<LayoutMode> = AppPreferences.layoutMode
    val downloadVideoForNewSongs: StateFlow<Boolean> = AppPreferences.downloadVideoForNewSongs

    private val _backupState = MutableStateFlow<BackupUiState>(BackupUiState.Idle)
    val backupState: StateFlow<BackupUiState> = _backupState.asStateFlow()

    /**
     * Needs the application to be a PitchPlayApp; otherwise the cast throws while the ViewModel is
     * being built.
     */
    private val backupManager = BackupManager(
        context = app,
        repo = (app as PitchPlayApp).songRepository,
        workManager = WorkManager.getInstance(app),
    )

    val restoreAutoYoutube: StateFlow<Boolean> = AppPreferences.restoreAutoYoutube
    val restoreAutoGenius: StateFlow<Boolean> = AppPreferences.restoreAutoGenius

    val deviceNickname: StateFlow<String> = AppPreferences.deviceNickname

    /** All stored discovered sync-devices. */
    val syncDevices: StateFlow<List<SyncDevice>> =
        (app as PitchPlayApp).database.syncDeviceDao()
            .observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _importState = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    val importState: StateFlow<ImportUiState> = _importState.asStateFlow()

    private val _apkShareState = MutableStateFlow<ApkShareState>(ApkShareState.Idle)
    val apkShareState: StateFlow<ApkShareState> = _apkShareState.asStateFlow()

    /**
     * Stays after every property declaration because initializers and init blocks run in order,
     * and refresh writes the flows declared above.
     */
    init { refresh() }

    /**
     * Adds delta to the current size: for example, 18 with delta 2 asks for 20, and with delta -2
     * asks for 16.
     */
    fun adjustLyricsFontSize(delta: Int) =
        AppPreferences.setLyricsFontSp(getApplication(), AppPreferences.lyricsFontSp.value + delta)

    fun setThemeMode(mode: ThemeMode) =
        AppPreferences.setThemeMode(getApplication(), mode)

    fun setLayoutMode(mode: LayoutMode) =
        AppPreferences.setLayoutMode(getApplication(), mode)

    fun setDownloadVideoForNewSongs(enabled: Boolean) =
        AppPreferences.setDownloadVideoForNewSongs(getApplication(), enabled)

    fun setRestoreAutoYoutube(enabled: Boolean) =
        AppPreferences.setRestoreAutoYoutube(getApplication(), enabled)

    fun setRestoreAutoGenius(enabled: Boolean) =
        AppPreferences.setRestoreAutoGenius(getApplication(), enabled)

    fun setDeviceNickname(name: String) =
        AppPreferences.setDeviceNickname(getApplication(), name)

    // ── Local library backup ───────────────────────────────────────────────

    fun exportTo(uri: Uri) {
        // Working is set before the suspending export so the UI can show progress. A thrown
        // exception becomes Error, with fixed text when it has no message.
        viewModelScope.launch {
            _backupState.value = BackupUiState.Working
            _backupState.value = try {
                // The count that export returns is what ExportDone reports.
                val count = backupManager.export(uri)
                BackupUiState.ExportDone(count)
            } catch (e: Exception) {
                BackupUiState.Error(e.message ?: "Export failed")
            }
        }
    }

    // Stage 1: read the backup and build the preview; the restore itself
    // waits for confirmRestore.
    fun prepareRestore(uri: Uri) {
        viewModelScope.launch {
            _backupState.value = BackupUiState.Working
            _backupState.value = try {
                val preview = backupManager.prepareRestore(uri)
                BackupUiState.RestoreReady(preview)
            } catch (e: Exception) {
                BackupUiState.Error(e.message ?: "Could not read backup file")
            }
        }
    }

    // Stage 2: user confirmed — run the restore with the current preference flags.
    fun confirmRestore(preview: RestorePreview) {
        viewModelScope.launch {
            _backupState.value = BackupUiState.Working
            _backupState.value = try {
                // The auto-load flags are read now, at confirm time, so toggling them between
                // prepareRestore and confirmRestore still takes effect.
                backupManager.finishRestore(
                    preview = preview,
                    autoLoadYoutube = AppPreferences.restoreAutoYoutube.value,
                    autoLoadGenius = AppPreferences.restoreAutoGenius.value,
                )
                // The reported number is preview.songCount from stage 1, not a value returned by
                // finishRestore.
                BackupUiState.RestoreDone(preview.songCount)
            } catch (e: Exception) {
                BackupUiState.Error(e.message ?: "Restore failed")
            }
        }
    }

    fun dismissBackupState() { _backupState.value = BackupUiState.Idle }

    fun importSong(uri: Uri) {
        viewModelScope.launch {
            _importState.value = ImportUiState.Working
            // A new importer is built on each call. There is no try/catch, so failures reach the
            // UI only as ImportResult variants.
            val app = getApplication<PitchPlayApp>()
            val importer = SongPackageImporter(
                context = app,
                repo = app.songRepository,
                workManager = WorkManager.getInstance(app),
            )
            // InvalidFormat and Error both become ImportUiState.Error, carrying reason and message
            // respectively; Duplicate keeps its own state so the UI can name the existing title.
            _importState.value = when (val result = importer.import(uri)) {
                is ImportResult.Success -> ImportUiState.Success(result.title)
                is ImportResult.Duplicate -> ImportUiState.Duplicate(result.title)
                is ImportResult.InvalidFormat -> ImportUiState.Error(result.reason)
                is ImportResult.Error -> ImportUiState.Error(result.message)
            }
        }
    }

    fun dismissImportState() { _importState.value = ImportUiState.Idle }

    fun shareApk() {
        viewModelScope.launch {
            _apkShareState.value = ApkShareState.Working
            _apkShareState.value = try {
                // The prepared Intent stays in the Ready state for the UI to launch, until
                // dismissApkShareState clears it.
                val intent = ApkPackageExporter.createShareIntent(getApplication())
                ApkShareState.Ready(intent)
            } catch (e: Exception) {
                ApkShareState.Error(e.message ?: "Failed to prepare APK")
            }
        }
    }

    fun dismissApkShareState() { _apkShareState.value = ApkShareState.Idle }

    fun resetDownloadProfileStats() {
        // Stats are cleared first, then the snapshots are reloaded at once, so the list shows the
        // reset without a full refresh.
        ProfileRegistry.clearStats(getApplication<Application>())
        refreshDownloadProfileStats()
    }

    fun refresh() {
        // The directory walk runs on the IO dispatcher. For example, three 4 MB .m4a files and 20
        // MB of video give a cacheSizeBytes of 32 MB, a videoCacheSizeBytes of 20 MB and a
        // songCount of 3.
        viewModelScope.launch(Dispatchers.IO) {
            val audioDir = File(getApplication<Application>().filesDir, "audio")
            val videoDir = File(getApplication<Application>().filesDir, "video")
            val audioFiles = if (audioDir.exists()) {
                // Only files whose extension is exactly "m4a" are counted and sized. A ".M4A" file
                // or any other file in the audio folder adds neither bytes nor songs.
                audioDir.walkTopDown().filter { it.isFile && it.extension == "m4a" }.toList()
            } else emptyList()
            val videoBytes = if (videoDir.exists()) {
                // Every regular file under video counts here, whatever its extension.
                videoDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            } else 0L
            _cacheSizeBytes.value = audioFiles.sumOf { it.length() } + videoBytes
            _videoCacheSizeBytes.value = videoBytes
            _songCount.value = audioFiles.size
            // This is the usable space on the volume holding filesDir, so it reflects the whole
            // volume and not only the app's share.
            _availableStorageBytes.value = getApplication<Application>().filesDir.usableSpace
        }
        // Runs on the caller's thread straight away, outside the IO coroutine, so the profile list
        // can update before the disk scan finishes.
        refreshDownloadProfileStats()
    }

    private fun refreshDownloadProfileStats() {
        // Read on the calling thread; each call replaces the previous list entirely.
        _downloadProfileSnapshots.value = ProfileRegistry.getRankedSnapshots(getApplication<Application>())
    }

}
