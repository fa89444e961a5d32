/*
 * Runs the background media service that plays songs through ExoPlayer with SoundTouch pitch
 * shifting, and exposes them to external controllers as a browsable, searchable Media3 library
 * session. onCreate builds the renderers factory, then the player, then the session, and a player
 * listener keeps the SoundTouch pitch, playback speed and pitch buttons in step with whichever
 * item is current. Browse, search and queue requests run on serviceScope against SongRepository
 * and complete SettableFutures, and only songs with a non-blank audioPath are offered.
 * lastBrowsedParentId links browsing to playback: onGetChildren records the folder and
 * onSetMediaItems uses it to build a queue around a tapped song. Pitch changes from controller
 * buttons go through adjustPitch, which updates the processor, the current item's metadata, the
 * stored song and the button layout together.
 */
package com.evrario.pitchplay

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.evrario.pitchplay.data.audio.SoundTouchRenderersFactory
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.playback.PlaybackMediaRemovalGuard
import com.evrario.pitchplay.data.playback.PlaybackVisitTracker
import com.evrario.pitchplay.data.playback.browseFolderMediaItem
import com.evrario.pitchplay.data.playback.browseRootMediaItem
import com.evrario.pitchplay.data.playback.nowPlayingArtist
import com.evrario.pitchplay.data.playback.toBrowsableMediaItem
import com.evrario.pitchplay.data.playback.toMediaItem
import com.evrario.pitchplay.data.repo.SongRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Media library service that hosts ExoPlayer + the Media3 [MediaLibrarySession].
 * The session is what Android Auto and other controllers talk to.
 *
 * Pitch shifting via SoundTouch is applied through [SoundTouchRenderersFactory].
 *
 * Android Auto browse tree:
 *   ROOT  ("pp_root")
 *     ├── ALL ("pp_all")          — a browsable folder listing all playable songs.
 *     └── TAG ("pp_tag:<name>")   — one browsable folder per used tag.
 *   When no tags are in use, the root lists all playable songs directly.
 *
 * Songs are returned as MediaItems keyed by the song's id, so on tap Auto calls
 * back into [onAddMediaItems] with the id; we look it up in the repository and
 * resolve to a real playable MediaItem with the audioPath and pitch/speed extras.
 *
 * Contract with the playable item:
 *   mediaItem.requestMetadata.mediaUri      — when set, the item is played from this URI
 *                                             instead of being looked up by id
 *   mediaItem.mediaMetadata.extras[EXTRA_SEMITONES] — last-used pitch semitones (Int)
 *   mediaItem.mediaMetadata.extras[EXTRA_SPEED]     — last-used speed percent (Int, e.g. 100)
 *   mediaItem.mediaMetadata.extras[EXTRA_ARTIST]    — base artist name without pitch suffix
 *   mediaItem.mediaMetadata.artist          — "<base> (+N)" display string
 *
 * Pitch shifting via AA controller:
 *   The session's custom command "com.evrario.pitchplay.SET_PITCH" carries the
 *   desired semitone offset in its [args] bundle under key EXTRA_SEMITONES (Int).
 */
class PlaybackService : MediaLibraryService() {

    /**
     * Browse ids, extras keys and custom command actions shared by the session callback, the
     * player listener and the MediaItem builders.
     */
    companion object {
        const val ROOT_ID = "pp_root"
        const val ALL_SONGS_ID = "pp_all"
        const val TAG_PREFIX = "pp_tag:"

        /**
         * Bundle keys read from mediaMetadata.extras and from custom command args; the builders
         * that write them must use the same strings.
         */
        const val EXTRA_SEMITONES   = "semitones"
        const val EXTRA_SPEED       = "speed_percent"
        const val EXTRA_ARTIST      = "base_artist"
        const val EXTRA_PAUSE_AT_END = "pause_at_end"

        /**
         * Each action here must also be added in onConnect, or a controller cannot send it, and
         * must be matched in onCustomCommand, or it falls through to the default handling.
         */
        const val COMMAND_SET_PITCH     = "com.evrario.pitchplay.SET_PITCH"
        const val COMMAND_PITCH_UP      = "com.evrario.pitchplay.PITCH_UP"
        const val COMMAND_PITCH_DOWN    = "com.evrario.pitchplay.PITCH_DOWN"
        const val COMMAND_SET_PAUSE_AT_END = "com.evrario.pitchplay.SET_PAUSE_AT_END"

        /**
         * Android media browse content-style keys placed in the library root's extras;
         * CONTENT_STYLE_LIST asks controllers to show both folders and songs as lists.
         */
        private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        private const val CONTENT_STYLE_LIST = 1
        /**
         * Package names checked by isTrustedCaller; onGetChildren, onSearch and onGetSearchResult
         * return empty results to any controller whose package is not in this set, while the
         * library root and onGetItem answer every caller.
         */
        private val TRUSTED_BROWSER_PACKAGES = setOf(
            "com.evrario.pitchplay",
            "com.google.android.projection.gearhead",
            "com.google.android.carassistant",
            "com.google.android.googlequicksearchbox",
            "com.google.android.autosimulator",
            "com.google.android.gms",
            "com.android.car.media",
            "com.android.systemui",
            "com.android.bluetooth",
            "com.google.android.wearable.app",
        )
    }

    /**
     * Assigned in onCreate and used afterwards by the listener, adjustPitch and onDestroy, so none
     * of these may run before onCreate.
     */
    private lateinit var mediaSession: MediaLibrarySession
    private lateinit var player: ExoPlayer
    /**
     * Kept as a field so its soundTouchProcessor can be reached to change the pitch of the live
     * player without rebuilding it.
     */
    private lateinit var renderersFactory: SoundTouchRenderersFactory
    /**
     * SupervisorJob keeps one failed repository coroutine from cancelling the others; work runs on
     * the IO dispatcher and is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Fed on every item transition and every player event; its playing result decides when a
     * playback gets recorded.
     */
    private val playbackVisits = PlaybackVisitTracker()

    /**
     * Read from the application on each access rather than cached, so it is only valid while the
     * service is attached to PitchPlayApp.
     */
    private val songRepository: SongRepository
        get() = (application as PitchPlayApp).songRepository

    // ---- Service lifecycle -------------------------------------------------

    override fun onCreate() {
        // The factory must exist before the player, because the player is built with it and pitch
        // is later set through its processor.
        super.onCreate()
        renderersFactory = SoundTouchRenderersFactory(this)

        // Media usage plus handleAudioFocus lets the player pause or duck for other apps, and
        // becoming-noisy handling pauses when headphones are unplugged.
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        player = ExoPlayer.Builder(this, renderersFactory)
            .setAudioAttributes(audioAttrs, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Attached right after build so it sees the player from its first item; onDestroy detaches
        // it before the player is released.
        PlaybackMediaRemovalGuard.attach(player)
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // The tracker gets the new id and whether the change came from repeat mode, so a
                // repeated song can be told apart from a normal move to another item.
                playbackVisits.transition(item?.mediaId, reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)
                // Apply the incoming item's stored pitch and speed.
                val pitch = item?.mediaMetadata?.extras?.getInt(EXTRA_SEMITONES, 0) ?: 0
                // A null item, or one without extras, falls back to 0 semitones and 100 percent,
                // so pitch and speed never carry over from the previous song.
                val speed = item?.mediaMetadata?.extras?.getInt(EXTRA_SPEED, 100) ?: 100
                Log.d("PlaybackService", "Transition → applying pitch=$pitch speed=$speed%")
                // Pitch goes to the SoundTouch processor, not to player playback parameters;
                // applySpeed keeps the player's own pitch at 1.
                renderersFactory.soundTouchProcessor.pitchSemitones = pitch.toFloat()
                applySpeed(speed)
                // The button labels show the new item's pitch, e.g. an item stored at -3 shows
                // "Pitch down (-3)".
                mediaSession.setCustomLayout(buildPitchLayout(currentPitch = pitch))
            }

            // Runs after every batch of player events; nothing is recorded unless the tracker
            // returns an id for the current item and playing state.
            override fun onEvents(player: Player, events: Player.Events) {
                val mediaId = playbackVisits.playing(
                    player.currentMediaItem?.mediaId,
                    player.isPlaying,
                ) ?: return
                // Taken before launch so the stored time is the moment of the event, not whenever
                // the IO coroutine happens to run.
                val timestamp = System.currentTimeMillis()
                serviceScope.launch {
                    try {
                        songRepository.recordPlayback(mediaId, timestamp)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops when serviceScope is
                        // cancelled instead of being logged as a failed save.
                        throw e
                    } catch (e: Exception) {
                        // A failed write only loses this one playback record; playback itself is
                        // not affected.
                        Log.w("PlaybackService", "Could not save playback event", e)
                    }
                }
            }
        })

        // Tapping the session opens MainActivity.
        val openApp = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // copy each time the session is tapped.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; UPDATE_CURRENT
        // refreshes the extras of an existing intent with the same request code.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The inner callback reads the player, repository and lastBrowsedParentId of this service
        // instance.
        val callback = LibraryCallback()
        mediaSession = MediaLibrarySession.Builder(this, player, callback)
            .setSessionActivity(sessionActivity)
            .build()
        // Starting layout with no item loaded: both buttons enabled, with no pitch suffix.
        mediaSession.setCustomLayout(buildPitchLayout(currentPitch = 0))
    }

    /**
     * Every controller gets the same session instance.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = mediaSession

    /**
     * Converts a stored percent to a player speed, e.g. 150 gives 1.5, while 300 is clamped to 2.0
     * and 10 to 0.25.
     */
    private fun applySpeed(percent: Int) {
        val targetSpeed = percent.coerceIn(25, 200) / 100f
        val current = player.playbackParameters
        // Skipping an equal speed avoids resetting playback parameters on every transition when
        // consecutive songs share a speed.
        if (current.speed == targetSpeed) return
        // Player pitch stays at 1 because pitch shifting is done separately by SoundTouch.
        player.playbackParameters = PlaybackParameters(targetSpeed, 1f)
    }

    override fun onDestroy() {
        // Shutdown order: the guard is detached and the session released while the player still
        // exists, then the player is released, then pending repository coroutines are cancelled.
        PlaybackMediaRemovalGuard.detach(player)
        mediaSession.release()
        player.release()
        serviceScope.cancel()
        super.onDestroy()
    }

    // ---- Browse tree -------------------------------------------------------

    private suspend fun songsForParent(parentId: String): List<Song> {
        // A TAG_PREFIX id selects that tag, e.g. "pp_tag:rock" queries tag "rock"; every other id,
        // including ROOT_ID, yields all songs.
        val songs = when {
            parentId.startsWith(TAG_PREFIX) ->
                songRepository.getSongsForTag(parentId.removePrefix(TAG_PREFIX))
            else ->
                songRepository.getAllSongs()
        }
        // Songs with a blank audioPath cannot be played, so they never appear in folders or
        // queues.
        return songs.filter { it.audioPath.isNotBlank() }
    }

    /**
     * Pure membership test on the package name reported by the controller.
     */
    private fun isTrustedCaller(controller: MediaSession.ControllerInfo): Boolean =
        controller.packageName in TRUSTED_BROWSER_PACKAGES

    private suspend fun searchSongs(query: String): List<MediaItem> {
        // The query is trimmed first, so an all-space query returns nothing instead of matching
        // every song.
        val needle = query.trim()
        if (needle.isBlank()) return emptyList()
        return songRepository.getAllSongs()
            .filter { it.audioPath.isNotBlank() }
            .filter {
                // Case-insensitive substring match on title or artist; a null artist counts as no
                // match because of the == true check.
                it.title.contains(needle, ignoreCase = true) ||
                    it.artist?.contains(needle, ignoreCase = true) == true
            }
            .map { it.toBrowsableMediaItem() }
    }

    /**
     * Last folder the AA controller asked to browse. onSetMediaItems only gets the
     * single requested MediaItem (no queue), so when AA taps a song mid-list we
     * need this context to build the full queue for next/prev to work.
     */
    @Volatile private var lastBrowsedParentId: String = ALL_SONGS_ID

    // ---- Pitch controls ----------------------------------------------------

    // Shifts the current item's pitch by [delta] semitones (clamped to ±12),
    // stores it in the item's extras and persists it for the song.
    private fun adjustPitch(delta: Int) {
        // With no current item there is nothing to shift or store, so the buttons are left as they
        // are.
        val item = player.currentMediaItem ?: return
        val extras = item.mediaMetadata.extras
        val current = extras?.getInt(EXTRA_SEMITONES, 0) ?: 0
        // Example: current +12 with delta +1 clamps to 12, equals current, and returns without any
        // change; current 3 with delta -1 becomes 2.
        val next = (current + delta).coerceIn(-12, 12)
        if (next == current) return
        renderersFactory.soundTouchProcessor.pitchSemitones = next.toFloat()
        // A copy of the extras is made so the new item carries its own bundle with the other keys,
        // such as EXTRA_SPEED and EXTRA_ARTIST, kept.
        val newExtras = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
            putInt(EXTRA_SEMITONES, next)
        }
        // The display artist is rebuilt from the stored base name so pitch suffixes do not pile up
        // on repeated presses.
        val baseArtist = item.mediaMetadata.extras?.getString(EXTRA_ARTIST)
        val newMetadata = item.mediaMetadata.buildUpon()
            .setArtist(nowPlayingArtist(baseArtist, next))
            .setExtras(newExtras)
            .build()
        val newItem = item.buildUpon().setMediaMetadata(newMetadata).build()
        // Replacing the item in place keeps the queue position, and the new extras let onConnect
        // and later presses read the updated pitch.
        player.replaceMediaItem(player.currentMediaItemIndex, newItem)
        // The id is captured before launch so the background write uses the song that was current
        // at the time of the press.
        val id = item.mediaId
        serviceScope.launch {
            // A failed database write is only logged; the live pitch and the queue item keep the
            // new value.
            runCatching { songRepository.updatePitch(id, next) }
                .onFailure { Log.w("PlaybackService", "AA pitch persist failed: ${it.message}") }
        }
        mediaSession.setCustomLayout(buildPitchLayout(currentPitch = next))
    }

    /**
     * Builds the two pitch buttons, each labelled with the current offset, e.g. 3 gives " (+3)"
     * and -2 gives " (-2)", since a negative number prints its own minus sign.
     */
    private fun buildPitchLayout(currentPitch: Int): ImmutableList<CommandButton> {
        val suffix = when {
            currentPitch > 0 -> " (+$currentPitch)"
            currentPitch < 0 -> " ($currentPitch)"
            else -> ""
        }
        // Down is disabled at -12 and up at +12, matching the range adjustPitch clamps to.
        val pitchDown = CommandButton.Builder()
            .setDisplayName("Pitch down$suffix")
            .setIconResId(R.drawable.ic_pitch_down_chevron)
            .setSessionCommand(SessionCommand(COMMAND_PITCH_DOWN, Bundle.EMPTY))
            .setEnabled(currentPitch > -12)
            .build()
        val pitchUp = CommandButton.Builder()
            .setDisplayName("Pitch up$suffix")
            .setIconResId(R.drawable.ic_pitch_up_chevron)
            .setSessionCommand(SessionCommand(COMMAND_PITCH_UP, Bundle.EMPTY))
            .setEnabled(currentPitch < 12)
            .build()
        // Order fixes button placement: down first, then up.
        return ImmutableList.of(pitchDown, pitchUp)
    }

    // ---- Session callback --------------------------------------------------

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        /**
         * Accepts every controller, adding the four custom actions to the default session and
         * library commands.
         */
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Without these entries the session rejects the custom commands before they reach
            // onCustomCommand.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                .buildUpon()
                .add(SessionCommand(COMMAND_SET_PITCH, Bundle.EMPTY))
                .add(SessionCommand(COMMAND_PITCH_UP, Bundle.EMPTY))
                .add(SessionCommand(COMMAND_PITCH_DOWN, Bundle.EMPTY))
                .add(SessionCommand(COMMAND_SET_PAUSE_AT_END, Bundle.EMPTY))
                .build()

            // A controller that connects mid-song gets buttons showing that song's pitch rather
            // than zero.
            val currentPitch = player.currentMediaItem
                ?.mediaMetadata?.extras?.getInt(EXTRA_SEMITONES, 0) ?: 0
            return MediaSession.ConnectionResult
                .AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .setCustomLayout(buildPitchLayout(currentPitch))
                .build()
        }

        // Resolves each requested item to a playable MediaItem: items carrying a
        // request URI are played from it, others are looked up by id in the
        // repository. Unresolvable items are passed through unchanged.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            // The future is completed on the IO coroutine once every item has been tried, with
            // results in the same order as the request.
            val future = SettableFuture.create<MutableList<MediaItem>>()
            serviceScope.launch {
                val resolved = mutableListOf<MediaItem>()
                for (item in mediaItems) {
                    // A request URI takes priority; only items without one are looked up by
                    // mediaId, and a song with a blank audioPath counts as unresolvable.
                    val withPlayable = item.requestMetadata.mediaUri?.let { uri ->
                        item.buildUpon().setUri(uri).build()
                    } ?: songRepository.getSong(item.mediaId)?.takeIf { it.audioPath.isNotBlank() }?.let {
                        it.toMediaItem(this@PlaybackService)
                    } ?: run {
                        Log.w("PlaybackService", "Unresolvable mediaId=${item.mediaId}")
                        item
                    }
                    // Unresolved items are kept so the returned list stays the same length as the
                    // request.
                    resolved.add(withPlayable)
                }
                future.set(resolved)
            }
            return future
        }

        // For a single id-only item (an Android Auto tap) we re-query the browsed
        // folder from the DB and build a full queue, starting at the tapped song
        // so next/prev work naturally.
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Anything other than a single item without a URI uses the default handling.
            val single = mediaItems.singleOrNull()
            // A localConfiguration means the item already has a playable URI, so like multi-item
            // or URI requests it goes to the default handling.
            if (single == null || single.requestMetadata.mediaUri != null || single.localConfiguration != null) {
                return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
            }

            // AA path: look up the song the user tapped by ID and build a queue
            // from its last-browsed folder so next/prev navigate correctly.
            val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
            // Example: lastBrowsedParentId "pp_tag:rock" holding songs a, b, c and a tap on b
            // gives queue a, b, c starting at index 1; the caller's startIndex is replaced by that
            // position.
            serviceScope.launch {
                val tappedId = single.mediaId
                // Primary lookup: the folder AA was last looking at.
                val folderSongs = songsForParent(lastBrowsedParentId)
                // Matches the tapped mediaId against Song.id, so browse items must use the song id
                // as their mediaId.
                val indexInFolder = folderSongs.indexOfFirst { it.id == tappedId }
                if (indexInFolder >= 0) {
                    future.set(
                        MediaSession.MediaItemsWithStartPosition(
                            folderSongs.map { it.toMediaItem(this@PlaybackService) },
                            indexInFolder,
                            startPositionMs,
                        )
                    )
                    return@launch
                }
                // Fallback: tapped song not found in last folder. Queue all songs
                // so at least next/prev step through the library.
                val allSongs = songRepository.getAllSongs().filter { it.audioPath.isNotBlank() }
                val indexInAll = allSongs.indexOfFirst { it.id == tappedId }
                if (indexInAll >= 0) {
                    future.set(
                        MediaSession.MediaItemsWithStartPosition(
                            allSongs.map { it.toMediaItem(this@PlaybackService) },
                            indexInAll,
                            startPositionMs,
                        )
                    )
                } else {
                    // Not in the playable library list — play the song on its own if it resolves.
                    val song = songRepository.getSong(tappedId)
                        ?.takeIf { it.audioPath.isNotBlank() }
                    // When the song is missing or has no audio, an empty queue at index 0 is
                    // returned.
                    future.set(
                        MediaSession.MediaItemsWithStartPosition(
                            if (song != null) listOf(song.toMediaItem(this@PlaybackService)) else emptyList(),
                            0,
                            startPositionMs,
                        )
                    )
                }
            }
            return future
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // A missing semitones argument means 0; this command changes only the processor,
            // leaving item extras, stored pitch and button layout untouched.
            if (customCommand.customAction == COMMAND_SET_PITCH) {
                val semitones = args.getInt(EXTRA_SEMITONES, 0)
                renderersFactory.soundTouchProcessor.pitchSemitones = semitones.toFloat()
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            if (customCommand.customAction == COMMAND_PITCH_UP) {
                // Up and down go through adjustPitch, so they clamp to ±12, persist the value and
                // refresh the buttons.
                adjustPitch(+1)
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            if (customCommand.customAction == COMMAND_PITCH_DOWN) {
                adjustPitch(-1)
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            if (customCommand.customAction == COMMAND_SET_PAUSE_AT_END) {
                // A missing argument turns pause-at-end off.
                player.pauseAtEndOfMediaItems = args.getBoolean(EXTRA_PAUSE_AT_END, false)
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            // Any other action gets the default Media3 handling.
            return super.onCustomCommand(session, controller, customCommand, args)
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Logs whether the package is in the trusted set, but the root is returned to every
            // caller.
            Log.d("PlaybackService", "onGetLibraryRoot from pkg=${browser.packageName} trusted=${isTrustedCaller(browser)}")
            // Both hints ask for list style, for folders and for songs.
            val rootExtras = Bundle().apply {
                putBoolean(CONTENT_STYLE_SUPPORTED, true)
                putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST)
                putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST)
            }
            // New params carrying only the content-style extras are returned in place of the
            // caller's params.
            val nonNullParams = MediaLibraryService.LibraryParams.Builder()
                .setExtras(rootExtras)
                .build()
            return Futures.immediateFuture(
                LibraryResult.ofItem(browseRootMediaItem(ROOT_ID), nonNullParams)
            )
        }

        /**
         * Tag folders are built from the id alone, e.g. "pp_tag:rock" gives a folder titled
         * "rock", without checking that the tag exists.
         */
        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val future = SettableFuture.create<LibraryResult<MediaItem>>()
            serviceScope.launch {
                val result = when (mediaId) {
                    ROOT_ID -> LibraryResult.ofItem(browseRootMediaItem(ROOT_ID), null)
                    ALL_SONGS_ID -> LibraryResult.ofItem(
                        browseFolderMediaItem(ALL_SONGS_ID, "All"), null
                    )
                    else -> when {
                        mediaId.startsWith(TAG_PREFIX) -> LibraryResult.ofItem(
                            browseFolderMediaItem(mediaId, mediaId.removePrefix(TAG_PREFIX)), null
                        )
                        else -> songRepository.getSong(mediaId)?.let {
                            LibraryResult.ofItem(it.toBrowsableMediaItem(), null)
                        } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                    }
                }
                future.set(result)
            }
            return future
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The whole child list is returned in one result; page and pageSize are not applied.
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            serviceScope.launch {
                if (!isTrustedCaller(browser)) {
                    Log.w("PlaybackService", "Untrusted browse from ${browser.packageName}")
                    // Callers not in the trusted set get an empty list rather than an error.
                    future.set(LibraryResult.ofItemList(ImmutableList.of(), params))
                    return@launch
                }
                val children: List<MediaItem> = when (parentId) {
                    ROOT_ID -> {
                        // With tags in use the root shows "All" followed by one folder per tag in
                        // repository order; without tags it lists the songs itself.
                        val tags = songRepository.getUsedTags()
                        if (tags.isEmpty()) {
                            // No tags — skip the index and go straight to All.
                            lastBrowsedParentId = ALL_SONGS_ID
                            songsForParent(ALL_SONGS_ID).map { it.toBrowsableMediaItem() }
                        } else {
                            mutableListOf<MediaItem>().also { list ->
                                list.add(browseFolderMediaItem(ALL_SONGS_ID, "All"))
                                for (t in tags) {
                                    list.add(browseFolderMediaItem("$TAG_PREFIX${t.name}", t.name))
                                }
                            }
                        }
                    }
                    ALL_SONGS_ID -> {
                        // Browsing a song list records it so a later tap in that list builds its
                        // queue from the same folder.
                        lastBrowsedParentId = parentId
                        songsForParent(parentId).map { it.toBrowsableMediaItem() }
                    }
                    else -> if (parentId.startsWith(TAG_PREFIX)) {
                        lastBrowsedParentId = parentId
                        songsForParent(parentId).map { it.toBrowsableMediaItem() }
                    } else {
                        // An unknown parent id is answered with BAD_VALUE and skips the item-list
                        // result below.
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
                        return@launch
                    }
                }
                future.set(
                    LibraryResult.ofItemList(
                        ImmutableList.copyOf(children),
                        params
                    )
                )
            }
            return future
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            val future = SettableFuture.create<LibraryResult<Void>>()
            serviceScope.launch {
                // Media3 search is two-step: this call only reports the number of matches, and the
                // controller then fetches them through onGetSearchResult.
                val itemCount = if (isTrustedCaller(browser)) searchSongs(query).size else 0
                session.notifySearchResultChanged(browser, query, itemCount, params)
                future.set(LibraryResult.ofVoid(params))
            }
            return future
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            serviceScope.launch {
                // The search runs again here rather than reusing the onSearch result, so the items
                // reflect the library at fetch time.
                val results = if (isTrustedCaller(browser)) searchSongs(query) else emptyList()
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(results), params))
            }
            return future
        }
    }
}
