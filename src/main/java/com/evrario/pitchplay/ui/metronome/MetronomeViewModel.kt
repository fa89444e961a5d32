/*
 * Links the metronome to the playback service. A media controller connects in the background, and
 * whenever the current song changes, that song's saved BPM and time signature are loaded into a
 * MetronomeController; the app-wide preferences fill in any value the song lacks. Edits go the
 * other way: the controller's persist callbacks save the current state to the song's row, or to
 * the preferences when no song id is known. currentSongId links the two directions.
 */
package com.evrario.pitchplay.ui.metronome

import android.app.Application
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.PlaybackService
import com.evrario.pitchplay.data.audio.metronome.MetronomeEngine
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.SongRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MetronomeViewModel(app: Application) : AndroidViewModel(app) {

    private val engine = MetronomeEngine(app)
    /**
     * The connect callback and each beat from the controller are posted through this handler, so
     * they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val repo: SongRepository = (app as PitchPlayApp).songRepository

    /** Id of the song currently driven by the playback service; metronome
     *  edits persist back to this row. Null when the service hasn't surfaced
     *  a song yet. */
    private var currentSongId: String? = null

    /**
     * Both persist callbacks call persistMetronome, which saves BPM and time signature together.
     * The starting values come from the preferences, because no song is known when the view model
     * is built.
     */
    private val controller: MetronomeController = MetronomeController(
        engine = engine,
        initialBpm = AppPreferences.metronomeBpm.value,
        initialTimeSignature = TimeSignature.fromLabel(AppPreferences.metronomeTimeSignature.value),
        persistBpm = { persistMetronome() },
        persistTimeSignature = { persistMetronome() },
        postBeat = { mainHandler.post(it) },
    )

    val state: StateFlow<MetronomeState> = controller.state

    // Observes the playback service so a song change re-hydrates the
    // per-song BPM and time signature.
    private var mediaController: MediaController? = null

    /**
     * The connection starts when the view model is built and finishes later. Until then
     * currentSongId stays null, so edits go to the preferences.
     */
    private val controllerFuture: ListenableFuture<MediaController> = MediaController
        .Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java)))
        .buildAsync()

    init {
        // This runs once the future completes, whether it succeeds or fails.
        controllerFuture.addListener(
            { connectController() },
            { mainHandler.post(it) },
        )
    }

    private fun connectController() {
        try {
            // The future is already done, so get() returns at once. If the connection failed it
            // throws, the error is logged, and mediaController stays null, so onCleared has no
            // listener to remove.
            val c = controllerFuture.get()
            controller.onSongPlayingChanged(c.isPlaying)
            c.addListener(playbackListener)
            hydrateFromSong(c.currentMediaItem?.mediaId)
            mediaController = c
        } catch (e: Exception) {
            Log.e(TAG, "MediaController connect failed", e)
        }
    }

    private fun hydrateFromSong(songId: String?) {
        // Set before the load so edits made meanwhile persist to the new song, or to the defaults
        // when the id is null.
        currentSongId = songId
        viewModelScope.launch {
            // A failed lookup gives null, just like an unknown id, so the default values are used.
            val song = songId?.let { runCatching { repo.getSong(it) }.getOrNull() }
            // A lookup that a later song change overtook is dropped.
            if (currentSongId != songId) return@launch
            // Each field falls back on its own. A song with a saved BPM but no time signature gets
            // its own BPM and the preference time signature.
            val bpm = song?.metronomeBpm ?: AppPreferences.metronomeBpm.value
            val sig = song?.metronomeTimeSig ?: AppPreferences.metronomeTimeSignature.value
            controller.hydrate(bpm, TimeSignature.fromLabel(sig))
        }
    }

    private fun persistMetronome() {
        // The state is read now, so the later coroutine writes the values from the moment of the
        // edit and not later ones.
        val snapshot = state.value
        // With no song loaded the edit becomes the default that hydrateFromSong falls back to.
        val id = currentSongId ?: run {
            AppPreferences.setMetronomeBpm(getApplication(), snapshot.bpm)
            AppPreferences.setMetronomeTimeSignature(getApplication(), snapshot.timeSignature.label)
            return
        }
        // The id is read before launching, so the write still goes to the edited song even if the
        // song changes before the update runs.
        viewModelScope.launch {
            runCatching {
                repo.updateMetronome(id, snapshot.bpm, snapshot.timeSignature.label)
            }.onFailure { Log.w(TAG, "metronome persist failed: ${it.message}") }
        }
    }

    fun start() = controller.start()
    fun stop() = controller.stop()
    fun restart() = controller.restart()
    fun setBpm(value: Int) = controller.setBpm(value)
    fun adjustBpm(delta: Int) = controller.adjustBpm(delta)
    fun setTimeSignature(ts: TimeSignature) = controller.setTimeSignature(ts)
    fun open() = controller.open()
    fun close() = controller.close()
    fun toggleOpen() = controller.toggleOpen()
    fun handleStop() = controller.handleStop()

    override fun onCleared() {
        // The controller is released first, so that no beats keep running once the view model is
        // cleared.
        controller.release()
        mediaController?.removeListener(playbackListener)
        MediaController.releaseFuture(controllerFuture)
        super.onCleared()
    }

    private val playbackListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            controller.onSongPlayingChanged(isPlaying)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            hydrateFromSong(mediaItem?.mediaId)
        }
    }

    companion object {
        private const val TAG = "MetronomeVM"

        /** Builds the view model from the Application in the creation extras. */
        @Suppress("UNCHECKED_CAST")
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is not checked; the factory always builds a MetronomeViewModel and casts
            // it to T.
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                return MetronomeViewModel(
                    app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application,
                ) as T
            }
        }
    }
}
