package com.evrario.pitchplay.ui.dashboard

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.PlaybackService
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.download.DownloadWorker
import com.evrario.pitchplay.data.download.YouTubeUrl
import com.evrario.pitchplay.data.playback.toMediaItem
import com.evrario.pitchplay.data.share.SharePart
import com.evrario.pitchplay.data.share.SharePartType
import com.evrario.pitchplay.data.share.SongPackageExporter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = (app as PitchPlayApp).songRepository
    private val collection = (app as PitchPlayApp).deviceCollectionRepository
    val collectionState = collection.state
    private val mutableMyLibrary = MutableStateFlow(false)
    val showMyLibrary: StateFlow<Boolean> = mutableMyLibrary.asStateFlow()
    private val workManager = WorkManager.getInstance(app)
    // Work ids the user dismissed from the dashboard.
    private val dismissed = MutableStateFlow<Set<UUID>>(emptySet())

    init {
        // Prunes finished work (succeeded, failed, cancelled) left from earlier sessions.
        workManager.pruneWork()
    }

    // UUIDs of downloads enqueued by THIS ViewModel instance (session-scoped results).
    // Only their failures and cancellations are shown in the downloads list.
    private val _sessionWorkIds = MutableStateFlow<Set<UUID>>(emptySet())

    val songs = repo.observeSongs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allUsedTags = repo.observeUsedTags()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val songTagMap = repo.observeAllSongTags()
        .map { rows -> rows.groupBy({ it.songId }, { it.tag }) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // Multi-select tag filter. A song is shown when it carries EVERY active tag (AND logic).
    // Empty = show all.
    private val _activeTagFilters = MutableStateFlow<Set<String>>(emptySet())
    val activeTagFilters: StateFlow<Set<String>> = _activeTagFilters

    /**
     * With My Library on, only songs present in the device collection are kept; the tag filter
     * is applied afterwards.
     */
    val filteredSongs: StateFlow<List<Song>> = combine(
        songs, songTagMap, _activeTagFilters, collection.state, mutableMyLibrary,
    ) { songs, tagMap, filters, state, library ->
        var result = if (library) filterSongs(songs, tagMap, emptySet(), state, false) else songs
        if (filters.isNotEmpty()) {
            result = result.filter { song ->
                val tags = tagMap[song.id] ?: return@filter false
                // Both sides are lowercased, so a tag stored with capitals still matches.
                val tagNames = tags.map { it.name.lowercase() }.toSet()
                filters.all { requiredTag -> requiredTag.lowercase() in tagNames }
            }
        }
        result
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Sum of the visible songs' durations, in seconds.
     */
    val totalPlaySeconds = filteredSongs
        .map { list -> list.sumOf { it.durationSec } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    private val _shuffleEnabled = MutableStateFlow(false)
    val shuffleEnabled: StateFlow<Boolean> = _shuffleEnabled.asStateFlow()

    // Shuffle order as song ids while shuffle is on; empty when shuffle is off.
    private val _shuffleOrderIds = MutableStateFlow<List<String>>(emptyList())

    // Loop the whole list when it ends.
    internal val _repeatAll = MutableStateFlow(false)
    val repeatAll = _repeatAll.asStateFlow()

    /**
     * The single list both the UI and playback queue share. Shuffle off ⇒ all songs in manual order.
     * Shuffle on ⇒ keeps the shuffle order; any song added since is appended at the end.
     */
    val displayOrder = combine(filteredSongs, _shuffleEnabled, _shuffleOrderIds) { all, enabled, ids ->
        computeOrder(all, enabled, ids)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    internal val _currentSongId = MutableStateFlow<String?>(null)
    val currentSongId: StateFlow<String?> = _currentSongId.asStateFlow()

    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private var mediaController: MediaController? = null
    private var loadedQueueIds: List<String> = emptyList()

    private val controllerFuture: ListenableFuture<MediaController> =
        MediaController.Builder(
            app,
            SessionToken(app, ComponentName(app, PlaybackService::class.java)),
        ).buildAsync().also { fut ->
            val mainHandler = Handler(Looper.getMainLooper())
            fut.addListener({
                runCatching { fut.get() }.fold(
                    onSuccess = { controller ->
                        mediaController = controller
                        controller.addListener(object : Player.Listener {
                            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                                _currentSongId.value = mediaItem?.mediaId
                            }

                            override fun onIsPlayingChanged(isPlaying: Boolean) {
                                _isPlaying.value = isPlaying
                            }

                            override fun onRepeatModeChanged(repeatMode: Int) {
                                _repeatAll.value = (repeatMode == Player.REPEAT_MODE_ALL)
                            }
                        })
                        _currentSongId.value = controller.currentMediaItem?.mediaId
                        _isPlaying.value = controller.isPlaying
                        _repeatAll.value = (controller.repeatMode == Player.REPEAT_MODE_ALL)
                        loadedQueueIds = (0 until controller.mediaItemCount)
                            .map { controller.getMediaItemAt(it).mediaId }
                    },
                    onFailure = { Log.e("DashboardVM", "Dashboard MediaController connect failed", it) },
                )
            }, mainHandler::post)
        }

    /**
     * Downloads tagged `pp_download`, one row per URL (the most active attempt). Dismissed and
     * succeeded work is hidden; failed or cancelled work is shown only if it was enqueued in this
     * session.
     */
    val downloads: StateFlow<List<DownloadStatus>> =
        combine(
            workManager.getWorkInfosByTagFlow("pp_download"),
            dismissed,
            _sessionWorkIds,
        ) { allInfos, dismissedIds, sessionIds ->
            val visibleWork = allInfos
                .filter { it.id !in dismissedIds }
                .filter { it.state != WorkInfo.State.SUCCEEDED }
                .filter { info ->
                    when (info.state) {
                        // Failures and cancellations are shown only for ids in _sessionWorkIds.
                        // That set lives in this instance, so a new ViewModel hides earlier failed
                        // attempts.
                        WorkInfo.State.FAILED,
                        WorkInfo.State.CANCELLED -> info.id in sessionIds
                        else -> true
                    }
                }
            // One row per URL: attempts carrying the same pp_url tag fall into one group. Work
            // without that tag is keyed by its own id, so it is never merged with other work.
            visibleWork
                .groupBy { work ->
                    work.tags.firstOrNull { it.startsWith("pp_url=") }
                        ?.removePrefix("pp_url=") ?: work.id.toString()
                }
                .values
                .map { group -> group.maxByOrNull { it.priority() }!! }
                .sortedByDescending { it.priority() }
                .map(::toStatus)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Share intents for the UI to launch.
    internal val _shareEvent = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    val shareEvent: SharedFlow<Intent> = _shareEvent

    private val _sharePartsState = MutableStateFlow<SharePartsState?>(null)
    val sharePartsState: StateFlow<SharePartsState?> = _sharePartsState.asStateFlow()

    fun setMyLibrary(show: Boolean) {
        mutableMyLibrary.value = show
    }

    fun saveDeviceSelection(choices: Map<String, Boolean>, owner: String?) {
        viewModelScope.launch {
            try {
                collection.setChoices(choices, owner)
            } catch (e: Exception) {
                // CancellationException is rethrown so viewModelScope cancellation still stops the
                // coroutine instead of showing a toast.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Toast.makeText(getApplication(), e.message ?: "Could not save device selection", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Toggle a single tag in the multi-select filter (select/deselect). AND semantics. */
    fun toggleTagFilter(tagName: String) {
        _activeTagFilters.update { current ->
            if (current.contains(tagName)) current - tagName else current + tagName
        }
    }

    /** Clear all active tag filters (back to All Songs). */
    fun clearTagFilters() {
        _activeTagFilters.value = emptySet()
    }

    /** Shuffle off ⇒ manual order; on ⇒ the shuffle order, with new songs appended. */
    private fun computeOrder(all: List<Song>, enabled: Boolean, shuffleOrder: List<String>): List<Song> {
        if (!enabled) return all
        val byId = all.associateBy { it.id }
        // Ids in the shuffle order whose song is no longer in the filtered list are dropped. Songs
        // missing from the order keep their manual order at the end. Example: order [c,a], songs
        // [a,b,c,d] gives [c,a,b,d].
        val ordered = shuffleOrder.mapNotNull { byId[it] }
        val orderedIds = shuffleOrder.toSet()
        return ordered + all.filter { it.id !in orderedIds }
    }

    fun toggleShuffle() {
        if (!_shuffleEnabled.value) {
            // Fresh shuffle of the visible list, but keep the CURRENT song first so it doesn't jump.
            val all = filteredSongs.value
            val current = _currentSongId.value
            val shuffled = all.map { it.id }.filter { it != current }.shuffled()
            // The current song stays first only if it is in the visible list. Otherwise the whole
            // list is shuffled.
            _shuffleOrderIds.value = if (current != null && all.any { it.id == current }) {
                listOf(current) + shuffled
            } else {
                shuffled
            }
            _shuffleEnabled.value = true
        } else {
            _shuffleEnabled.value = false
            _shuffleOrderIds.value = emptyList()
        }
        // Keep the live player queue in step with the new order (instant only if same set).
        syncLiveQueueToDisplayOrder()
    }

    fun toggleRepeat() {
        val newVal = !_repeatAll.value
        _repeatAll.value = newVal
        // Before the controller connects, only the flag changes. It is applied at the next queue
        // load, which always sets repeatMode from _repeatAll.
        mediaController?.repeatMode =
            if (newVal) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    }

    /**
     * Bring the live player queue in sync with [displayOrder], so next/prev follow what you see.
     * Only acts when the queue already holds EXACTLY the same set of songs (just a different order —
     * typically a toggle). Then it replaces the queue, keeps the current song and its position,
     * and resumes playback if it was playing. Set/playlist changes are ignored here (the queue is
     * rebuilt when a song is tapped or opened).
     */
    private fun syncLiveQueueToDisplayOrder() {
        val controller = mediaController ?: return
        if (loadedQueueIds.isEmpty()) return
        val newSongs = computeOrder(filteredSongs.value, _shuffleEnabled.value, _shuffleOrderIds.value)
            // Mirror the loading path: queue only songs that have an audio file (path non-blank).
            .filter { it.audioPath.isNotBlank() }
        val newIds = newSongs.map { it.id }
        // Acts only when the set of songs is the same but the order differs. Loaded [a,b,c] with
        // new [c,a,b] is replaced. New [a,b] (a different set) or [a,b,c] (same order) returns, so
        // a real list change never swaps the queue under the player.
        if (newIds.toSet() != loadedQueueIds.toSet() || newIds == loadedQueueIds) return
        val currentId = controller.currentMediaItem?.mediaId
        // Current item, position and play state are read before setMediaItems, because replacing
        // the items resets them.
        val position = controller.currentPosition
        val wasPlaying = controller.isPlaying
        controller.setMediaItems(newSongs.map { it.toMediaItem(getApplication()) })
        controller.prepare()
        controller.repeatMode = if (_repeatAll.value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        loadedQueueIds = newIds
        // indexOf gives -1 when nothing was playing, and coerceAtLeast turns that into the first
        // item. The saved position is reused because the same song sits at its new index.
        controller.seekTo(newIds.indexOf(currentId).coerceAtLeast(0), position)
        if (wasPlaying) controller.play()
    }

    fun onSongTap(song: Song, playlist: List<Song>) {
        // A song without an audio file is not in the queue; tapping it plays nothing.
        if (song.audioPath.isBlank()) return
        val controller = mediaController ?: run {
            Log.w("DashboardVM", "MediaController not ready")
            return
        }
        // Same song tapped: toggle play/pause (the queue is already loaded).
        if (controller.currentMediaItem?.mediaId == song.id) {
            // The queue is already loaded, so the same song only toggles play/pause.
            if (controller.isPlaying) controller.pause() else controller.play()
            return
        }
        // Rebuild the queue only when the playable songs or their order changed.
        val playableOrder = playlist.filter { it.audioPath.isNotBlank() }
        val newIds = playableOrder.map { it.id }
        // List equality is order-sensitive, so reordering alone also rebuilds the queue.
        if (newIds != loadedQueueIds) {
            controller.setMediaItems(playableOrder.map { it.toMediaItem(getApplication()) })
            controller.prepare()
            loadedQueueIds = newIds
            controller.repeatMode =
                if (_repeatAll.value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
        val index = newIds.indexOf(song.id).coerceAtLeast(0)
        controller.seekToDefaultPosition(index)
        controller.play()
        Log.d("DashboardVM", "onSongTap → playing index=$index id=${song.id} (queue=${newIds.size})")
    }

    /**
     * Dashboard footer player-bar play/pause action. It does not modify the queue or media item:
     * if playback is active it pauses, otherwise it resumes the loaded/current item.
     */
    fun dashboardPlayPause() {
        val controller = mediaController ?: return
        if (controller.isPlaying) controller.pause() else controller.play()
    }

    /**
     * Opening a song's detail loads it into the queue and seeks to it without calling play.
     * The queue is rebuilt only when the playable songs or their order changed; re-opening the
     * current song changes nothing.
     */
    fun onSongOpenDetail(song: Song, playlist: List<Song>) {
        if (song.audioPath.isBlank()) return
        val controller = mediaController ?: run {
            Log.w("DashboardVM", "MediaController not ready")
            return
        }
        // Re-opening the current song keeps its position and play state.
        if (controller.currentMediaItem?.mediaId == song.id) return
        // Same queue filter as playback (only songs with a file).
        val playableOrder = playlist.filter { it.audioPath.isNotBlank() }
        val newIds = playableOrder.map { it.id }
        if (newIds != loadedQueueIds) {
            controller.setMediaItems(playableOrder.map { it.toMediaItem(getApplication()) })
            controller.prepare()
            loadedQueueIds = newIds
            controller.repeatMode =
                if (_repeatAll.value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
        val index = newIds.indexOf(song.id).coerceAtLeast(0)
        // Seek only; playback is not started here.
        controller.seekToDefaultPosition(index)
        Log.d(
            "DashboardVM",
            "onSongOpenDetail → loaded index=$index id=${song.id} (paused)",
        )
    }

    /**
     * Drag-to-reorder: computes the new order of [orderedVisible], persists it,
     * and mirrors the move in the live player queue.
     * [orderedVisible] is the currently displayed song list.
     */
    fun moveSong(orderedVisible: List<Song>, fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return
        // Indices outside the list are ignored rather than thrown.
        if (fromIndex !in orderedVisible.indices || toIndex !in orderedVisible.indices) return
        // Example: [a,b,c,d] moved from 0 to 2 removes a to give [b,c,d], then inserts it at 2 to
        // give [b,c,a,d].
        val persistedOrder = orderedVisible.toMutableList()
            .apply { add(toIndex, removeAt(fromIndex)) }
            .map { it.id }
        viewModelScope.launch(Dispatchers.IO) { repo.persistOrder(persistedOrder) }
        // Mirror the reorder in the player queue so next/prev follow what you see
        val controller = mediaController ?: return
        // Move the queue item only if the loaded queue is exactly this list, so the indices match.
        if (loadedQueueIds != orderedVisible.map { it.id }) return
        controller.moveMediaItem(fromIndex, toIndex)
        loadedQueueIds = persistedOrder
    }

    override fun onCleared() {
        // Releases the controller, or cancels the connection if it is still pending.
        MediaController.releaseFuture(controllerFuture)
        super.onCleared()
    }

    fun addTagToSong(songId: String, rawName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repo.addTagToSong(songId, rawName)
        }
    }

    fun removeTagFromSong(songId: String, tagId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repo.removeTagFromSong(songId, tagId)
        }
    }

    /** Higher = more prominent on the dashboard: RUNNING, then ENQUEUED, then BLOCKED. */
    private fun WorkInfo.priority(): Int = when (state) {
        WorkInfo.State.RUNNING -> 3
        WorkInfo.State.ENQUEUED -> 2
        WorkInfo.State.BLOCKED -> 1
        else -> 0
    }

    fun enqueueDownload(url: String) {
        Log.i("DashboardVM", "enqueueDownload(url=$url)")
        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setInputData(Data.Builder().putString("url", url).build())
            .addTag("pp_download")
            .addTag(urlTag(url)) // URL identity, used to cancel all attempts for the same URL
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // The id is recorded before enqueue, so a request that fails at once is still shown as a
        // session failure.
        _sessionWorkIds.update { it + request.id }
        workManager.enqueue(request)
    }

    /** Remove a finished download (success/failure) from the dashboard top field. */
    fun dismissDownload(id: UUID) {
        dismissed.update { it + id }
        // Also prunes finished work from WorkManager. The dismissed set still hides the id until
        // the work is actually removed.
        workManager.pruneWork()
    }

    /**
     * Retry a download: hide the old row, cancel all work for the same URL and enqueue the URL
     * again.
     */
    fun retryDownload(status: DownloadStatus) {
        // Steps run in this order: hide the old row, then cancel every attempt tagged with this
        // URL, then prune, then enqueue. The new request is enqueued after the cancel, so
        // cancelAllWorkByTag cannot touch it.
        dismissed.update { it + status.workId }
        workManager.cancelAllWorkByTag(urlTag(status.url))
        workManager.pruneWork()
        enqueueDownload(status.url)
    }

    /** Download the song's source URL again. */
    fun redownloadSong(song: Song) {
        Log.i("DashboardVM", "redownloadSong(id=${song.id})")
        enqueueDownload(song.url)
    }

    /**
     * Delete a song together with its unreferenced media. A toast reports when some media files
     * were kept or when the deletion failed.
     */
    fun deleteSong(song: Song) {
        Log.i("DashboardVM", "deleteSong(id=${song.id})")
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val deletion = repo.deleteWithUnreferencedMedia(song.id)
                if (deletion.cleanupPending) {
                    // This block runs on Dispatchers.IO, and a Toast must be shown from the main
                    // thread.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            getApplication(),
                            "Song removed. Some unused media files were kept because cleanup could not finish.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("DashboardVM", "Song deletion could not be committed; media files were preserved")
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        getApplication(),
                        "Could not delete the song. Its local files are unchanged; please retry.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Rename a track: writes display title + artist metadata. A blank artist is stored as null.
     */
    fun editSong(id: String, title: String, artist: String?) {
        Log.i("DashboardVM", "editSong(id=$id title=$title artist=$artist)")
        viewModelScope.launch {
            // The title is trimmed. A trimmed blank artist is stored as null.
            repo.updateMetadata(id, title.trim(), artist?.trim()?.takeIf { it.isNotBlank() })
        }
    }

    /**
     * Map a WorkInfo to a DownloadStatus, preferring progress data over output data.
     */
    private fun toStatus(info: WorkInfo): DownloadStatus {
        // The URL comes from progress first, then from the pp_url tag, and is an empty string when
        // neither exists.
        val currentUrl = info.progress.getString("url")
        // The pp_url tag is the fallback when no progress URL was published yet.
        val url = currentUrl ?: info.tags.firstOrNull { it.startsWith("pp_url=") }
            ?.removePrefix("pp_url=") ?: ""
        val canonicalId = YouTubeUrl.extractId(url)
        // When the worker has published no phase, one is derived from the state. FAILED and
        // CANCELLED both map to "error".
        val phase = info.progress.getString("phase")
            ?: when (info.state) {
                WorkInfo.State.BLOCKED -> "blocked"
                WorkInfo.State.ENQUEUED -> "queued"
                WorkInfo.State.RUNNING -> "starting"
                WorkInfo.State.FAILED,
                WorkInfo.State.CANCELLED -> "error"
                else -> "?"
            }
        return DownloadStatus(
            workId = info.id,
            url = url,
            videoId = canonicalId,
            phase = phase,
            pct = info.progress.getInt("pct", -1),
            line = info.progress.getString("line"),
            attemptIndex = info.progress.getInt(
                "attempt_index",
                info.outputData.getInt("attempt_index", -1),
            ),
            attemptTotal = info.progress.getInt(
                "attempt_total",
                info.outputData.getInt("attempt_total", -1),
            ),
            attemptId = info.progress.getString("attempt_id")
                ?: info.outputData.getString("attempt_id"),
            attemptName = info.progress.getString("attempt_name")
                ?: info.outputData.getString("attempt_name"),
            finalTechniqueId = info.progress.getString("final_technique_id")
                ?: info.outputData.getString("final_technique_id"),
            finalTechniqueName = info.progress.getString("final_technique_name")
                ?: info.outputData.getString("final_technique_name"),
            finalResult = info.progress.getString("final_result")
                ?: info.outputData.getString("final_result"),
            state = info.state,
            errorMessage = info.outputData.getString("error")
                ?: if (info.state == WorkInfo.State.FAILED) "Download failed" else null,
        )
    }

    /** Exact URL identity tag assigned at enqueue. */
    private fun urlTag(url: String): String = "pp_url=$url"

    data class SharePartsState(
        val song: Song,
        val parts: List<SharePart>,
    )

    /** Build the share-parts list for [songId] and open the selection sheet. */
    fun openShareParts(songId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val song = repo.getSong(songId) ?: return@launch
            // Reads the current snapshot of songTagMap. It is an empty map until that flow has
            // been collected.
            val tagNames = songTagMap.value[songId].orEmpty().map { it.name }
            val parts = SongPackageExporter(getApplication()).buildShareParts(song, tagNames)
            _sharePartsState.value = SharePartsState(song = song, parts = parts)
        }
    }

    fun dismissShareParts() {
        _sharePartsState.value = null
    }

    /**
     * Confirm share with the selected parts: closes the selection sheet and emits a share intent.
     */
    fun confirmShareParts(selected: Set<SharePartType>) {
        // The state is cleared before the async build, so a second confirm sees null and returns.
        val state = _sharePartsState.value ?: return
        _sharePartsState.value = null
        viewModelScope.launch(Dispatchers.IO) {
            emitShareParts(state, selected)
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras,
            ): T {
                // The factory reads the Application from the creation extras, as
                // AndroidViewModelFactory provides it.
                val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                return DashboardViewModel(app) as T
            }
        }
    }
}
