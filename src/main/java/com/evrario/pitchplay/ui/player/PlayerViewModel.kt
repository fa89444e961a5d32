/*
 * Connects the player screen to PlaybackService through a MediaController that is built
 * asynchronously. The controller's listener and a 100 ms polling loop write into one
 * MutableStateFlow of PlayerUiState. On connect and on every item change, syncToCurrentItem loads
 * the song row and its jump points, then publishes the stored pitch and speed. It also reapplies
 * the speed and, when a video file exists, prepares a muted ExoPlayer that the polling loop keeps
 * close to the audio position. Pitch and speed changes reach the player at once and are saved
 * through debounced shared flows, after which the queued MediaItem is rebuilt. Performance mode
 * saves the repeat mode, turns it off and sends a pause-at-end command; exiting the mode or
 * clearing the ViewModel restores them.
 */
package com.evrario.pitchplay.ui.player

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.PlaybackService
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.playback.toMediaItem
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

private const val TAG = "PlayerVM"

/** 비디오-음성 동기 기준 재생 오차(ms). 비디오가 오디오와 이만큼 어긋나면 재동기화. */
private const val VIDEO_SYNC_THRESHOLD_MS = 500L

/**
 * 비디오-음성 동기 보정 지연(ms). 음수 = 비디오가 음성보다 이 시간만큼 "먼저" 재생.
 */
private const val VIDEO_AUDIO_LATENCY_MS = -25L

/**
 * Drives the player UI by connecting to the foreground [PlaybackService] via
 * a [MediaController]. Per-song pitch, speed, lyrics and jump points are
 * persisted via [SongRepository].
 */
class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be PitchPlayApp; any other Application type throws
     * ClassCastException when the ViewModel is built.
     */
    private val repo = (app as PitchPlayApp).songRepository

    /**
     * Every writer in this class replaces the whole snapshot with _state.value.copy(...) and
     * changes only its own fields.
     */
    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /** Muted ExoPlayer for video — synced to match audio position/speed. */
    val videoPlayer = ExoPlayer.Builder(app).build().apply { volume = 0f }
    /** Tracks whether videoPlayer has a source set and is actively synced. */
    private var videoSynced = false

    /**
     * Stays null until controllerFuture completes, and stays null for good if connecting fails, so
     * the transport and seek methods return early.
     */
    private var mediaController: MediaController? = null
    /**
     * Handle to the polling loop started in init; cancelled in onCleared.
     */
    private var tickJob: Job? = null
    /**
     * Song-loading coroutine started by syncToCurrentItem; also cancelled in onCleared.
     */
    private var metadataJob: Job? = null

    // Performance mode forces REPEAT_MODE_OFF; the previous repeat mode is
    // saved here and restored on exit.
    private var savedRepeatModeForPerformance: Int = Player.REPEAT_MODE_OFF
    /**
     * True while the override is in force. It keeps a second enable from saving REPEAT_MODE_OFF as
     * the mode to restore, and a disable without a prior enable from touching the repeat mode.
     */
    private var performancePlaybackOverride = false

    // Repeat mode to restore when repeat-one is toggled off.
    private var preOneRepeatMode: Int = Player.REPEAT_MODE_OFF

    /**
     * Sends the flag under EXTRA_PAUSE_AT_END as a custom session command and ignores the returned
     * future; nothing is sent before the controller connects.
     */
    private fun setPauseAtEndOfMediaItems(enabled: Boolean) {
        mediaController?.sendCustomCommand(
            SessionCommand(PlaybackService.COMMAND_SET_PAUSE_AT_END, Bundle.EMPTY),
            bundleOf(PlaybackService.EXTRA_PAUSE_AT_END to enabled)
        )
    }

    /**
     * Toggles repeat-one (REPEAT_MODE_ONE) by remembering whatever repeat mode
     * was active before. Tap again to restore (off or all, whichever it was).
     */
    fun toggleRepeatOne() {
        val mc = mediaController ?: return
        if (mc.repeatMode == Player.REPEAT_MODE_ONE) {
            mc.repeatMode = preOneRepeatMode
        } else {
            // Saves off or all so the next toggle can restore it. repeatOne in the state is not
            // set here; onRepeatModeChanged sets it once the player reports the new mode.
            preOneRepeatMode = mc.repeatMode
            mc.repeatMode = Player.REPEAT_MODE_ONE
        }
    }

    /**
     * Registered on the controller once it connects. It mirrors reported playback changes into the
     * state and, while videoSynced is true, into the video player.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
            // The video follows play and pause only after prepareVideo has attached a source;
            // otherwise it stays idle.
            if (videoSynced) {
                if (isPlaying) videoPlayer.play() else videoPlayer.pause()
            }
        }
        // STATE_ENDED also counts as ready, so the controls stay usable after the track finishes.
        // The duration is clamped because an unknown duration comes back as the negative
        // C.TIME_UNSET.
        override fun onPlaybackStateChanged(playbackState: Int) {
            val mc = mediaController ?: return
            _state.value = _state.value.copy(
                isReady = playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED,
                durationMs = mc.duration.coerceAtLeast(0),
            )
            // In performance mode, stay paused at the end of the track.
            if (_state.value.performanceMode && playbackState == Player.STATE_ENDED) {
                // Pausing clears playWhenReady, so a later seek or swipe leaves the track paused
                // instead of starting it again.
                mc.pause()
            }
        }
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            // Every item change (auto-advance, skip, swipe or repeat) reloads the song's metadata,
            // pitch, speed and video.
            syncToCurrentItem()
        }
        override fun onPlayerError(error: PlaybackException) {
            // This only sets the message; syncToCurrentItem clears error again when it finishes
            // loading a song.
            _state.value = _state.value.copy(error = "${error.errorCodeName}: ${error.message ?: ""}")
        }
        override fun onRepeatModeChanged(repeatMode: Int) {
            // repeatOne is derived from the mode the player actually reports, so changes from
            // toggleRepeatOne and from the performance override both reach the UI through this
            // callback.
            _state.value = _state.value.copy(repeatOne = repeatMode == Player.REPEAT_MODE_ONE)
            if (videoSynced) videoPlayer.repeatMode = repeatMode
        }
    }

    /**
     * Buffers (songId, semitones) pairs for the debounced writer in init. With no replay and 64
     * extra slots, tryEmit does not suspend; it returns false and drops the value only when 64
     * values are already pending.
     */
    private val pitchWrites = MutableSharedFlow<Pair<String, Int>>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    /**
     * Buffers (songId, percent) pairs the same way as pitchWrites.
     */
    private val speedWrites = MutableSharedFlow<Pair<String, Int>>(
        replay = 0, extraBufferCapacity = 64
    )

    /**
     * Starts binding to PlaybackService as soon as the ViewModel is built. onCleared hands it to
     * MediaController.releaseFuture, which also releases the controller if it connected.
     */
    private val controllerFuture: ListenableFuture<MediaController> = MediaController.Builder(
        app, SessionToken(app, ComponentName(app, PlaybackService::class.java))
    ).buildAsync()

    init {
        // The executor posts the listener to the main looper, so mediaController and _state are
        // assigned on the main thread.
        controllerFuture.addListener({
            try {
                // get() returns without waiting because the listener fires only after the future
                // completes; a failed connection throws here and lands in the catch below.
                val mc = controllerFuture.get()
                mc.addListener(playerListener)
                mediaController = mc
                // Loads the current item right away, because onMediaItemTransition reports only
                // later changes.
                syncToCurrentItem()
                // Performance mode may have been entered before the controller connected.
                if (_state.value.performanceMode) applyPerformancePlaybackOverride(true)
            } catch (e: Exception) {
                Log.e(TAG, "MediaController connect failed", e)
                // mediaController stays null, so the transport and seek actions remain no-ops.
                _state.value = _state.value.copy(error = "Playback service unavailable: ${e.message}")
            }
        }, { runnable -> Handler(Looper.getMainLooper()).post(runnable) })

        // Light 10 Hz polling so position/duration in the state track playback.
        tickJob = viewModelScope.launch {
            // Loops until tickJob is cancelled, doing nothing on a tick while the controller is
            // null.
            while (true) {
                mediaController?.let { mc ->
                    val pos = mc.currentPosition.coerceAtLeast(0)
                    val dur = mc.duration.coerceAtLeast(0)
                    // Skips building a new snapshot when neither value moved, for example while
                    // paused.
                    if (pos != _state.value.positionMs || dur != _state.value.durationMs) {
                        _state.value = _state.value.copy(positionMs = pos, durationMs = dur)
                    }

                    // Video sync — runs whenever videoSynced.
                    if (videoSynced) {
                        // Worked vidPos example: at 100 % speed and pitch +2 the offset is -25 ms,
                        // so audio at 10 000 ms targets video at 9 975 ms. At pitch 0 and 100 %
                        // the target equals the audio position.
                        val vpState = videoPlayer.playbackState
                        // Target video position, shifted by the latency offset.
                        val vidPos = (pos + videoLatencyOffsetMs(_state.value.pitchSemitones, _state.value.speedPercent)).coerceAtLeast(0L)

                        // Play/pause the video to follow the audio play state.
                        if (mc.isPlaying && !videoPlayer.isPlaying &&
                            vpState == Player.STATE_READY) {
                            // The video is started only once it is READY; while it buffers, a
                            // later tick starts it.
                            videoPlayer.play()
                        } else if (!mc.isPlaying && videoPlayer.isPlaying) {
                            videoPlayer.pause()
                        }

                        // If the video ends before the audio, it is sent back to vidPos and
                        // restarted. Otherwise a READY video that drifts more than 500 ms from
                        // vidPos is sought, for example target 20 000 against video 19 400 (600
                        // ms). Smaller gaps are left alone so the video is not sought on every
                        // tick.
                        if (vpState == Player.STATE_ENDED && mc.isPlaying) {
                            // Video ended while audio is still running: restart
                            // it at the corrected position.
                            videoPlayer.seekTo(vidPos)
                            videoPlayer.play()
                        } else if (vpState == Player.STATE_READY &&
                            abs(vidPos - videoPlayer.currentPosition) > VIDEO_SYNC_THRESHOLD_MS) {
                            // Sync drift (e.g. after user seek).
                            videoPlayer.seekTo(vidPos)
                        }
                    }
                }
                // delay is the suspension point where cancellation from onCleared takes effect.
                delay(100)
            }
        }

        // Pitch persistence — debounced so a slider drag doesn't spam the DB.
        viewModelScope.launch {
            // debounce(300) emits only the last value after 300 ms with no new emissions, so a
            // drag from 0 to +5 saves only +5. Each pair carries the song id taken at emit time,
            // so the write goes to the song shown then.
            pitchWrites.debounce(300).collect { (songId, n) ->
                runCatching { repo.updatePitch(songId, n) }
                    .onSuccess {
                        Log.d(TAG, "persisted pitch=$n for $songId")
                        // Once the row is saved, the queued MediaItem is rebuilt so its extras
                        // carry the new pitch.
                        refreshCurrentItemPitchExtra(songId, n)
                    }
                    .onFailure { Log.w(TAG, "pitch persist failed: ${it.message}") }
            }
        }
        viewModelScope.launch {
            speedWrites.debounce(300).collect { (songId, pct) ->
                runCatching { repo.updateSpeed(songId, pct) }
                    .onSuccess {
                        Log.d(TAG, "persisted speed=$pct% for $songId")
                        // Rebuilds the queued item using both the current pitch and the current
                        // speed from the state.
                        refreshCurrentItemExtras(songId)
                    }
                    .onFailure { Log.w(TAG, "speed persist failed: ${it.message}") }
            }
        }
    }

    /**
     * First copies facts from the controller (play state, duration, queue position, repeat-one);
     * then a coroutine loads the song and jump points, publishes the stored pitch and speed,
     * reapplies the speed and, when needed, prepares the video again.
     */
    private fun syncToCurrentItem() {
        val mc = mediaController ?: return
        val item = mc.currentMediaItem
        val songId = item?.mediaId
        // With no current item, the previous song stays in the state and only an error is set.
        if (songId == null) {
            _state.value = _state.value.copy(error = "Nothing is playing")
            return
        }
        val idx = mc.currentMediaItemIndex
        val total = mc.mediaItemCount
        // queuePos example: index 2 of 5 items shows "3 / 5", and a one-item queue shows "".
        // hasPrev comes from hasPreviousMediaItem, which takes repeat and shuffle modes into
        // account, while hasNext compares the raw index with the item count.
        _state.value = _state.value.copy(
            isPlaying = mc.isPlaying,
            durationMs = mc.duration.coerceAtLeast(0),
            hasPrev = mc.hasPreviousMediaItem(),
            hasNext = mc.currentMediaItemIndex < mc.mediaItemCount - 1,
            queuePos = if (total > 1) "${idx + 1} / $total" else "",
            repeatOne = mc.repeatMode == Player.REPEAT_MODE_ONE,
        )
        // Cancelling the earlier load first means only the newest transition can publish its song,
        // so a slow read for an earlier item cannot overwrite a later one.
        metadataJob?.cancel()
        metadataJob = viewModelScope.launch {
            val song = repo.getSong(songId) ?: run {
                _state.value = _state.value.copy(error = "Song not found: $songId")
                return@launch
            }
            // A stored path whose file is missing counts as no video, so prepareVideo stops the
            // video player.
            val hasVideo = !song.videoPath.isNullOrBlank() && File(song.videoPath).exists()
            // The video is reset only for a different song or when it is not synced yet. A repeat
            // of the same song keeps the loaded video, and the polling loop realigns it.
            val needVideoReset = song.id != _state.value.song?.id || !videoSynced
            // If reading the jump points fails, the list becomes empty instead of keeping the
            // previous song's points.
            val jumpPoints = runCatching { repo.getJumpPoints(songId) }.getOrElse { emptyList() }
            // error = null clears an earlier "Nothing is playing" or player error once a song has
            // loaded.
            _state.value = _state.value.copy(
                song = song,
                pitchSemitones = song.pitchSemitones,
                speedPercent = song.speedPercent,
                hasVideo = hasVideo,
                error = null,
                jumpPoints = jumpPoints,
            )
            // Each song plays at its own saved rate. This call runs before prepareVideo; when the
            // video is not synced yet, prepareVideo sets the video's speed itself.
            applySpeedToPlayer(song.speedPercent)
            if (needVideoReset) prepareVideo(song, hasVideo)
        }
    }

    /**
     * Position offset applied to the video relative to the audio. Zero at
     * neutral pitch and 100 % speed, otherwise -25 ms scaled by speed.
     */
    private fun videoLatencyOffsetMs(pitchSemitones: Int, speedPercent: Int): Long {
        // Pitch alone triggers the offset: +3 semitones at 100 % already gives -25 ms.
        if (pitchSemitones == 0 && speedPercent == SPEED_DEFAULT) return 0L
        // Example: 150 % gives -25 × 1.5 = -37.5, which roundToLong rounds toward positive
        // infinity to -37; 50 % gives -12.5, rounded to -12.
        return (VIDEO_AUDIO_LATENCY_MS * (speedPercent / 100f)).roundToLong()
    }

    /**
     * Matches the muted player to the controller's repeat mode, speed, position and play state. It
     * then sets videoSynced, which gates every other video update in this class. It returns
     * without changing videoSynced if the controller is null.
     */
    private fun prepareVideo(song: Song, hasVideo: Boolean) {
        val mc = mediaController ?: return
        if (hasVideo) {
            // hasVideo is true only when videoPath is non-blank and the file exists, so the !!
            // holds. getUriForFile throws IllegalArgumentException if the authority or the file's
            // location is not set up for a FileProvider.
            val videoUri = FileProvider.getUriForFile(
                getApplication(), "com.evrario.pitchplay.fileprovider",
                File(song.videoPath!!)
            )
            // Only replace the source if it's actually a different file.
            val currentUri = videoPlayer.currentMediaItem?.localConfiguration?.uri
            // Comparing URIs means a rerun for the same file does not prepare it again, which
            // would mean buffering again.
            if (currentUri != videoUri) {
                videoPlayer.setMediaItem(MediaItem.fromUri(videoUri))
                videoPlayer.prepare()
            }
            // Always apply sync state — repeat mode and speed can change mid-song.
            videoPlayer.repeatMode = mc.repeatMode
            // Only the speed is set on the video, since the player is muted.
            videoPlayer.playbackParameters = PlaybackParameters(song.speedPercent / 100f)
            // Align the video with the audio position plus the latency offset.
            videoPlayer.seekTo(
                (mc.currentPosition + videoLatencyOffsetMs(song.pitchSemitones, song.speedPercent)).coerceAtLeast(0L)
            )
            // videoSynced is set after the position and play state are aligned.
            if (mc.isPlaying) videoPlayer.play() else videoPlayer.pause()
            videoSynced = true
        } else {
            // videoSynced is cleared before stopping, so the listener and the polling loop stop
            // driving this player.
            videoSynced = false
            // Don't call stop() on a player that is already idle.
            if (videoPlayer.playbackState != Player.STATE_IDLE) videoPlayer.stop()
        }
    }

    // ---- Transport ----

    fun playPause() {
        val mc = mediaController ?: return
        if (mc.isPlaying) mc.pause() else mc.play()
    }
    fun skipPrev() {
        val mc = mediaController ?: return
        // Example: 2.5 s into item 3 goes to item 2 and plays it; 3.5 s in restarts item 3. With
        // no previous item it always restarts.
        if (mc.currentPosition > 3000L || !mc.hasPreviousMediaItem()) mc.seekTo(0L)
        else { mc.seekToPreviousMediaItem(); mc.play() }
    }
    fun skipNext() {
        val mc = mediaController ?: return
        // When hasNextMediaItem is false, it seeks to the known duration, which moves playback to
        // the end of the current item.
        if (mc.hasNextMediaItem()) { mc.seekToNextMediaItem(); mc.play() }
        else mc.seekTo(mc.duration.coerceAtLeast(0L))
    }

    /** Performance-mode swipe forward; the action is chosen by [PerformanceNav.decide]. */
    fun queueNext() {
        applyPerformanceSwipe(PerformanceSwipe.Next)
    }

    /** Performance-mode swipe back; the action is chosen by [PerformanceNav.decide]. */
    fun queuePrev() {
        applyPerformanceSwipe(PerformanceSwipe.Previous)
    }

    /**
     * Gathers what PerformanceNav.decide needs: whether playable audio exists, the clamped
     * position, and whether neighbours exist by raw index. Every action other than None pauses
     * first, so a swipe never starts playback.
     */
    private fun applyPerformanceSwipe(swipe: PerformanceSwipe) {
        val mc = mediaController ?: return
        val audioPath = _state.value.song?.audioPath
        // Known duration, or at least an existing audio file on disk.
        val hasAudio = mc.duration > 0L ||
            (!audioPath.isNullOrBlank() && File(audioPath).exists())
        val action = PerformanceNav.decide(
            swipe,
            hasAudio,
            mc.currentPosition.coerceAtLeast(0L),
            mc.currentMediaItemIndex > 0,
            mc.currentMediaItemIndex < mc.mediaItemCount - 1,
        )
        when (action) {
            PerformanceNavAction.None -> Unit
            PerformanceNavAction.SeekToStartAndPause -> {
                // Only this branch resets the video directly. On the item-changing branches,
                // onMediaItemTransition reruns syncToCurrentItem, which handles the video for the
                // new item.
                mc.pause()
                mc.seekTo(0L)
                if (videoSynced) {
                    videoPlayer.pause()
                    videoPlayer.seekTo(0L)
                }
            }
            PerformanceNavAction.PreviousAndPause -> {
                mc.pause()
                mc.seekToPreviousMediaItem()
                // An explicit seekTo(0) keeps the newly selected item at its start.
                mc.seekTo(0L)
            }
            PerformanceNavAction.NextAndPause -> {
                mc.pause()
                mc.seekToNextMediaItem()
                mc.seekTo(0L)
            }
        }
    }

    fun seekTo(ms: Long) {
        val mc = mediaController ?: return
        // Clamps to [0, duration]; with an unknown duration the upper bound is 0, so every seek
        // lands at 0. The video gets the same position without the latency offset, and the polling
        // loop adds the offset back only when the drift exceeds 500 ms.
        val clamped = ms.coerceIn(0, mc.duration.coerceAtLeast(0))
        mc.seekTo(clamped)
        if (videoSynced) videoPlayer.seekTo(clamped)
    }
    fun seekRelative(deltaMs: Long) {
        val mc = mediaController ?: return
        // Example: at 10 000 ms, deltaMs = -15 000 gives -5 000, which seekTo clamps to 0.
        seekTo(mc.currentPosition + deltaMs)
    }

    // ---- Pitch ----

    fun setPitchSemitones(n: Int) {
        // Example: 15 clamps to 12, and if the pitch is already 12 nothing happens. Without a
        // loaded song even the state is left as is. Otherwise the order is: publish the state,
        // queue the debounced save, then send the command so the sound changes at once.
        val clamped = n.coerceIn(-12, 12)
        if (clamped == _state.value.pitchSemitones) return
        val songId = _state.value.song?.id ?: return
        _state.value = _state.value.copy(pitchSemitones = clamped)
        pitchWrites.tryEmit(songId to clamped)
        applyPitchToPlayer(clamped)
    }

    /**
     * The pitch goes to the service as a custom session command; nothing is sent before the
     * controller connects.
     */
    private fun applyPitchToPlayer(semitones: Int) {
        mediaController?.sendCustomCommand(
            SessionCommand(PlaybackService.COMMAND_SET_PITCH, Bundle.EMPTY),
            bundleOf(PlaybackService.EXTRA_SEMITONES to semitones)
        )
    }

    // ---- Speed ----

    fun setSpeed(percent: Int) {
        // Example: 250 clamps to 200 and 10 clamps to 25; the save and the player update follow
        // the same order as setPitchSemitones.
        val clamped = percent.coerceIn(SPEED_MIN, SPEED_MAX)
        if (clamped == _state.value.speedPercent) return
        val songId = _state.value.song?.id ?: return
        _state.value = _state.value.copy(speedPercent = clamped)
        speedWrites.tryEmit(songId to clamped)
        applySpeedToPlayer(clamped)
    }

    /**
     * Example: 125 becomes 1.25f on the controller and, only while synced, on the video player.
     */
    private fun applySpeedToPlayer(percent: Int) {
        // Audio speed; the pitch factor stays at 1.0 here.
        mediaController?.setPlaybackParameters(
            androidx.media3.common.PlaybackParameters(percent / 100f, 1f)
        )
        if (videoSynced) {
            videoPlayer.playbackParameters =
                androidx.media3.common.PlaybackParameters(percent / 100f)
        }
    }

    /**
     * Re-build the current MediaItem with the current pitch/speed extras.
     * Called after a debounced DB write.
     */
    private fun refreshCurrentItemPitchExtra(songId: String, semitones: Int) {
        // Returns when the current item is no longer the saved song, because idx would then point
        // at another item. It uses the saved semitones with the live speed. runCatching discards
        // any exception from replaceMediaItem.
        val mc = mediaController ?: return
        val idx = mc.currentMediaItemIndex
        val item = mc.currentMediaItem ?: return
        if (item.mediaId != songId) return
        val song = _state.value.song ?: return
        runCatching {
            mc.replaceMediaItem(
                idx,
                song.copy(
                    pitchSemitones = semitones,
                    speedPercent = _state.value.speedPercent,
                ).toMediaItem(getApplication())
            )
        }
    }

    /**
     * Same as refreshCurrentItemPitchExtra, but takes both pitch and speed from the current state.
     */
    private fun refreshCurrentItemExtras(songId: String) {
        val mc = mediaController ?: return
        val idx = mc.currentMediaItemIndex
        val item = mc.currentMediaItem ?: return
        if (item.mediaId != songId) return
        val song = _state.value.song ?: return
        runCatching {
            mc.replaceMediaItem(
                idx,
                song.copy(
                    pitchSemitones = _state.value.pitchSemitones,
                    speedPercent = _state.value.speedPercent,
                ).toMediaItem(getApplication())
            )
        }
    }

    // ---- UI toggles ----

    fun toggleAudioVisible() {
        _state.value = _state.value.copy(audioVisible = !_state.value.audioVisible)
    }
    fun toggleVideoVisible() {
        _state.value = _state.value.copy(videoVisible = !_state.value.videoVisible)
    }
    fun toggleLyricsVisible() {
        _state.value = _state.value.copy(lyricsVisible = !_state.value.lyricsVisible)
    }

    /** Toggles fullscreen video. */
    fun toggleVideoFullscreen() {
        _state.value = _state.value.copy(videoFullscreen = !_state.value.videoFullscreen)
    }

    /**
     * Performance mode: set the state flag (leaving video fullscreen) AND apply
     * the playback side-effects (REPEAT_MODE_OFF + pause at end-of-track).
     * Swipe decisions are delegated to [PerformanceNav.decide].
     */
    fun enterPerformanceMode() {
        // The flag is set even if the controller has not connected yet; init then applies the
        // override once it connects.
        _state.value = _state.value.copy(videoFullscreen = false, performanceMode = true)
        applyPerformancePlaybackOverride(true)
    }

    fun exitPerformanceMode() {
        // The override is lifted before the flag clears.
        applyPerformancePlaybackOverride(false)
        _state.value = _state.value.copy(performanceMode = false)
    }

    /**
     * Performance mode needs REPEAT_MODE_OFF + pause-at-end-of-media-items.
     * The repeat mode is only saved/restored when the override state changes.
     */
    private fun applyPerformancePlaybackOverride(enable: Boolean) {
        // Example: entering with REPEAT_MODE_ALL saves ALL and sets OFF, a second enter keeps ALL
        // saved, and exit restores ALL.
        val mc = mediaController ?: return
        if (enable) {
            if (!performancePlaybackOverride) {
                savedRepeatModeForPerformance = mc.repeatMode
                mc.repeatMode = Player.REPEAT_MODE_OFF
                performancePlaybackOverride = true
            }
            // Sent on every enable, including the one from init after the controller connects.
            setPauseAtEndOfMediaItems(true)
        } else {
            if (performancePlaybackOverride) {
                mc.repeatMode = savedRepeatModeForPerformance
                setPauseAtEndOfMediaItems(false)
                performancePlaybackOverride = false
            }
        }
    }

    // ---- Lyrics + Jump points ----

    /** Persist lyrics text for the current song. */
    fun saveLyrics(lyrics: String, source: String = "manual") {
        // The state is updated only after the repository write succeeds; a failure is only logged.
        val song = _state.value.song ?: return
        viewModelScope.launch {
            runCatching { repo.updateLyrics(song.id, lyrics, source) }
                .onSuccess {
                    // Reflect change in UiState so the lyrics panel updates immediately.
                    _state.value = _state.value.copy(
                        song = song.copy(lyrics = lyrics, lyricsSource = source)
                    )
                }
                .onFailure { Log.w(TAG, "saveLyrics failed: ${it.message}") }
        }
    }

    /** Add a jump point at the current playback position.
     *
     *  Skips if another point exists within 500 ms of the current
     *  position — tapping twice accidentally shouldn't create duplicates. */
    fun addJumpPoint(label: String = "") {
        // Example: with points at 12 000 and 30 000 ms, a tap at 12 400 is dropped (400 ≤ 500) and
        // one at 12 600 is saved. After saving, the whole list is read back from the repository.
        val mc = mediaController ?: return
        val songId = _state.value.song?.id ?: return
        val posMs = mc.currentPosition.coerceAtLeast(0L)
        val isDuplicate = _state.value.jumpPoints.any {
            abs(it.positionMs - posMs) <= 500L
        }
        if (isDuplicate) return
        viewModelScope.launch {
            runCatching { repo.addJumpPoint(songId, posMs, label.trim()) }
                .onSuccess { refreshJumpPoints(songId) }
                .onFailure { Log.w(TAG, "addJumpPoint failed: ${it.message}") }
        }
    }

    /** Seek to a jump point (no auto-play). */
    fun seekToJumpPoint(jp: JumpPoint) {
        seekTo(jp.positionMs)
    }

    /** Delete a jump point immediately. */
    fun deleteJumpPoint(jp: JumpPoint) {
        // After a successful delete, the point is removed from the local list by id, without
        // reading the list again.
        viewModelScope.launch {
            runCatching { repo.deleteJumpPoint(jp) }
                .onSuccess {
                    _state.value = _state.value.copy(
                        jumpPoints = _state.value.jumpPoints.filter { it.id != jp.id }
                    )
                }
                .onFailure { Log.w(TAG, "deleteJumpPoint failed: ${it.message}") }
        }
    }

    /**
     * After the write succeeds, only the entry with the matching id is replaced locally; a failure
     * leaves the list unchanged.
     */
    fun updateJumpPointLabel(jp: JumpPoint, newLabel: String) {
        viewModelScope.launch {
            runCatching { repo.updateJumpPointLabel(jp, newLabel) }
                .onSuccess {
                    _state.value = _state.value.copy(
                        jumpPoints = _state.value.jumpPoints.map {
                            if (it.id == jp.id) it.copy(label = newLabel) else it
                        }
                    )
                }
                .onFailure { Log.w(TAG, "updateJumpPointLabel failed: ${it.message}") }
        }
    }

    fun toggleJumpPointsVisible() {
        _state.value = _state.value.copy(jumpPointsVisible = !_state.value.jumpPointsVisible)
    }

    private suspend fun refreshJumpPoints(songId: String) {
        // getOrElse { return } keeps the current list when the read fails.
        val points = runCatching { repo.getJumpPoints(songId) }.getOrElse { return }
        _state.value = _state.value.copy(jumpPoints = points)
    }

    /**
     * The repeat mode and pause-at-end are restored before the controller is released, because
     * both go through it. Then the coroutines are stopped and the video player is released.
     */
    override fun onCleared() {
        applyPerformancePlaybackOverride(false)
        tickJob?.cancel()
        metadataJob?.cancel()
        videoPlayer.release()
        MediaController.releaseFuture(controllerFuture)
        super.onCleared()
    }

    /**
     * SPEED_DEFAULT is also the default of PlayerUiState.speedPercent and the neutral speed in
     * videoLatencyOffsetMs.
     */
    companion object {
        // Speed range and step, in percent.
        const val SPEED_MIN = 25
        const val SPEED_MAX = 200
        const val SPEED_STEP = 5
        const val SPEED_DEFAULT = 100

        /**
         * Builds the ViewModel from the Application in CreationExtras; the cast fails if
         * APPLICATION_KEY is absent.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                return PlayerViewModel(app) as T
            }
        }
    }
}
