/*
 * Keeps app settings as StateFlows in one process-wide object, loaded from a single
 * SharedPreferences file and written back by setters. Each flow starts at a hard-coded default,
 * and init replaces these with stored values. Each setter updates its flow first and then queues
 * the disk write with apply, so collectors see the change at once. Anything that reads before init
 * gets the defaults, and deviceId keeps its initial value.
 */
package com.evrario.pitchplay.data.prefs

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lightweight app-wide preferences backed by SharedPreferences.
 *
 * Call [init] before reading the flows.
 */
object AppPreferences {

    /**
     * init and every setter open the file by this name, so they share one store. Renaming a key
     * leaves old stored values unread, and they fall back to defaults.
     */
    private const val PREFS_NAME = "pitchplay_prefs"
    private const val KEY_LYRICS_FONT_SP = "lyrics_font_sp"
    private const val KEY_DOWNLOAD_VIDEO = "download_video_for_new_songs"
    private const val KEY_LAYOUT_MODE = "layout_mode"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_RESTORE_AUTO_YT = "restore_auto_youtube"
    private const val KEY_RESTORE_AUTO_GEN = "restore_auto_genius"
    private const val KEY_DEVICE_NICKNAME = "pref_device_nickname"
    private const val KEY_DEVICE_ID = "pref_device_id"
    private const val KEY_METRONOME_BPM = "metronome_bpm"
    private const val KEY_METRONOME_TIME_SIG = "metronome_time_sig"

    /**
     * setLyricsFontSp clamps to MIN..MAX, so a request of 40 is stored and emitted as 28.
     */
    const val LYRICS_FONT_SP_DEFAULT = 14
    const val LYRICS_FONT_SP_MIN = 10
    const val LYRICS_FONT_SP_MAX = 28

    // ── Lyrics font size ────────────────────────────────────────────────────

    private val _lyricsFontSp = MutableStateFlow(LYRICS_FONT_SP_DEFAULT)

    /** Lyrics text size in sp. */
    val lyricsFontSp: StateFlow<Int> = _lyricsFontSp.asStateFlow()

    // ── Auto-download video on add ──────────────────────────────────────────

    private val _downloadVideoForNewSongs = MutableStateFlow(true)

    /** Whether to download the video for newly added songs. */
    val downloadVideoForNewSongs: StateFlow<Boolean> = _downloadVideoForNewSongs.asStateFlow()

    // ── Layout mode ─────────────────────────────────────────────────────────

    private val _layoutMode = MutableStateFlow(LayoutMode.Auto)

    /** The panel layout strategy. */
    val layoutMode: StateFlow<LayoutMode> = _layoutMode.asStateFlow()

    // ── Theme mode ──────────────────────────────────────────────────────────

    private val _themeMode = MutableStateFlow(ThemeMode.System)

    /** Light/Dark theme preference. */
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    // ── Auto-restore matched sources ────────────────────────────────────────

    private val _restoreAutoYoutube = MutableStateFlow(true)

    /** Whether to auto-restore the YouTube source. */
    val restoreAutoYoutube: StateFlow<Boolean> = _restoreAutoYoutube.asStateFlow()

    /**
     * These start values are repeated as the getBoolean defaults in init, so both places must
     * change together.
     */
    private val _restoreAutoGenius = MutableStateFlow(false)

    /** Whether to auto-restore the Genius lyrics. */
    val restoreAutoGenius: StateFlow<Boolean> = _restoreAutoGenius.asStateFlow()

    // ── Device nickname ─────────────────────────────────────────────────────

    private val _deviceNickname = MutableStateFlow(android.os.Build.MODEL)

    /** Default is the hardware model. */
    val deviceNickname: StateFlow<String> = _deviceNickname.asStateFlow()

    // ── Metronome ───────────────────────────────────────────────────────────

    const val METRONOME_BPM_MIN = 30
    /**
     * Both init and setMetronomeBpm clamp to MIN..MAX, so a stored 300 loads as 240.
     */
    const val METRONOME_BPM_MAX = 240
    const val METRONOME_BPM_DEFAULT = 120
    /**
     * The flow's start value and the load fallback.
     */
    const val METRONOME_TIME_SIG_DEFAULT = "4/4"

    /** Metronome tempo in BPM. */
    private val _metronomeBpm = MutableStateFlow(METRONOME_BPM_DEFAULT)
    val metronomeBpm: StateFlow<Int> = _metronomeBpm.asStateFlow()

    /** Metronome time signature label. */
    private val _metronomeTimeSignature = MutableStateFlow(METRONOME_TIME_SIG_DEFAULT)
    val metronomeTimeSignature: StateFlow<String> = _metronomeTimeSignature.asStateFlow()

    /** Stable per-install UUID. */
    var deviceId: String = ""
        /**
         * Only init assigns this, from storage or from a fresh UUID.
         */
        private set

    // ── Init ────────────────────────────────────────────────────────────────

    /** Loads stored values and creates the device id on first run. */
    fun init(context: Context) {
        // MODE_PRIVATE and PREFS_NAME match every setter, so reads see what the setters wrote.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _lyricsFontSp.value =
            prefs.getInt(KEY_LYRICS_FONT_SP, LYRICS_FONT_SP_DEFAULT)
        _downloadVideoForNewSongs.value =
            prefs.getBoolean(KEY_DOWNLOAD_VIDEO, true)
        _restoreAutoYoutube.value =
            prefs.getBoolean(KEY_RESTORE_AUTO_YT, true)
        _restoreAutoGenius.value =
            prefs.getBoolean(KEY_RESTORE_AUTO_GEN, false)
        // Layout modes are stored by enum name. A name with no matching constant makes valueOf
        // throw IllegalArgumentException, and the catch resets the mode to Auto.
        _layoutMode.value = try {
            LayoutMode.valueOf(prefs.getString(KEY_LAYOUT_MODE, LayoutMode.Auto.name) ?: LayoutMode.Auto.name)
        } catch (_: IllegalArgumentException) { LayoutMode.Auto }
        // Same rule as layout: an unknown stored name falls back to System.
        _themeMode.value = try {
            ThemeMode.valueOf(prefs.getString(KEY_THEME_MODE, ThemeMode.System.name) ?: ThemeMode.System.name)
        } catch (_: IllegalArgumentException) { ThemeMode.System }
        // The elvis covers a null from getString, so the nickname is never null and defaults to
        // the hardware model.
        _deviceNickname.value =
            prefs.getString(KEY_DEVICE_NICKNAME, android.os.Build.MODEL) ?: android.os.Build.MODEL
        _metronomeBpm.value =
            prefs.getInt(KEY_METRONOME_BPM, METRONOME_BPM_DEFAULT).coerceIn(METRONOME_BPM_MIN, METRONOME_BPM_MAX)
        // The label is returned as stored, with no format check.
        _metronomeTimeSignature.value =
            prefs.getString(KEY_METRONOME_TIME_SIG, METRONOME_TIME_SIG_DEFAULT) ?: METRONOME_TIME_SIG_DEFAULT
        // On first run the key is absent, so a random UUID is made, saved and returned. Later runs
        // read the same value back until app data is cleared.
        deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val new = UUID.randomUUID().toString()
            // apply writes in the background, but deviceId is set from the local value right away.
            prefs.edit().putString(KEY_DEVICE_ID, new).apply()
            new
        }
    }

    // ── Setters ─────────────────────────────────────────────────────────────

    fun setLyricsFontSp(context: Context, sp: Int) {
        // Out-of-range input is clamped, not rejected: 9 becomes 10 and 30 becomes 28. The clamped
        // value is what gets emitted and saved.
        val clamped = sp.coerceIn(LYRICS_FONT_SP_MIN, LYRICS_FONT_SP_MAX)
        _lyricsFontSp.value = clamped
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_LYRICS_FONT_SP, clamped).apply()
    }

    /**
     * Like every setter, this updates the in-memory flow before queuing the asynchronous write.
     */
    fun setDownloadVideoForNewSongs(context: Context, enabled: Boolean) {
        _downloadVideoForNewSongs.value = enabled
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DOWNLOAD_VIDEO, enabled).apply()
    }

    /**
     * Saves the enum name, which init turns back into a constant with valueOf.
     */
    fun setLayoutMode(context: Context, mode: LayoutMode) {
        _layoutMode.value = mode
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAYOUT_MODE, mode.name).apply()
    }

    fun setThemeMode(context: Context, mode: ThemeMode) {
        _themeMode.value = mode
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    fun setRestoreAutoYoutube(context: Context, enabled: Boolean) {
        _restoreAutoYoutube.value = enabled
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_RESTORE_AUTO_YT, enabled).apply()
    }

    fun setRestoreAutoGenius(context: Context, enabled: Boolean) {
        _restoreAutoGenius.value = enabled
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_RESTORE_AUTO_GEN, enabled).apply()
    }

    fun setDeviceNickname(context: Context, name: String) {
        // Surrounding spaces are removed, and an empty or all-blank name becomes the hardware
        // model. For example, "  Stage  " becomes "Stage", and "   " becomes Build.MODEL.
        val trimmed = name.trim().ifBlank { android.os.Build.MODEL }
        _deviceNickname.value = trimmed
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_DEVICE_NICKNAME, trimmed).apply()
    }

    fun setMetronomeBpm(context: Context, bpm: Int) {
        // A bpm of 20 becomes 30 and 500 becomes 240 before it is emitted and saved.
        val clamped = bpm.coerceIn(METRONOME_BPM_MIN, METRONOME_BPM_MAX)
        _metronomeBpm.value = clamped
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_METRONOME_BPM, clamped).apply()
    }

    fun setMetronomeTimeSignature(context: Context, label: String) {
        // Any string is accepted and saved unchanged, and init reads it back as is.
        _metronomeTimeSignature.value = label
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_METRONOME_TIME_SIG, label).apply()
    }
}
