/*
 * Lays out the phone player from one PlayerViewModel state flow: a header, the video, transport
 * and audio controls, and the lyrics, stacked in a Box that also hosts overlays. Each panel
 * collects the state itself, so the panels also work when placed separately. Actions go back to
 * the model directly or through small callback objects remembered per model. Performance mode
 * swaps the floating jump-point and metronome panels for a full-screen lyrics overlay, and the
 * back key leaves it; full-screen video covers the screen otherwise. The video surfaces and the
 * performance overlay share tapZone, which splits the width into thirds, and FeedbackIcons, which
 * shows the tapped action for 600 ms.
 */
package com.evrario.pitchplay.ui.player

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.ui.dashboard.formatDuration
import com.evrario.pitchplay.ui.lyrics.LyricsEditDialog
import com.evrario.pitchplay.ui.lyrics.LyricsSearchDialog
import com.evrario.pitchplay.ui.metronome.MetronomePanel
import com.evrario.pitchplay.ui.metronome.MetronomeViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** Semitone shift as shown next to the pitch buttons: "+2", "0", "-3". */
fun pitchLabel(semitones: Int): String = if (semitones > 0) "+$semitones" else "$semitones"

/** Heading of the pitch row: "Original key" or "Key +2". */
fun panelPitchLabel(semitones: Int): String = if (semitones == 0) "Original key" else "Key ${pitchLabel(semitones)}"

/**
 * Milliseconds are truncated to whole seconds before formatting: 61_999 ms becomes 61 s, shown as
 * "1:01".
 */
private fun formatMs(ms: Long): String = formatDuration((ms / 1_000).toInt())

/** The round icon shown briefly where the video was tapped. */
@Composable
fun VideoFeedbackCircle(icon: ImageVector) {
    // A 64 dp circle at half-opacity black keeps the white icon readable over both bright video
    // and the black lyrics screen.
    Box(
        modifier = Modifier.size(64.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(36.dp))
    }
}

/**
 * The phone player: the same panels as the wide layout, stacked in one column, with the overlays
 * and floating panels on top.
 */
@Composable
fun PlayerScreen(onBack: () -> Unit) {
    // The same model instance is passed to every panel below, so they all read and change one
    // player.
    val model: PlayerViewModel = viewModel(factory = PlayerViewModel.Factory)
    val state by model.state.collectAsState()
    // The lyrics font size comes from the app preferences flow, so a change there resizes the
    // performance overlay at once.
    val lyricsFontSp by AppPreferences.lyricsFontSp.collectAsState()
    val perf = state.performanceMode
    // The handler is active only in performance mode, so otherwise the back key falls through to
    // the normal navigation.
    BackHandler(enabled = perf) { model.exitPerformanceMode() }

    // Children later in this Box are drawn above the Column, so the overlays and floating panels
    // cover the main layout. The inset padding keeps everything clear of the system bars.
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletonsPlayerScreenKt.backIcon)
                Text("Now playing", style = MaterialTheme.typography.titleMedium)
            }
            VideoPanel(modifier = Modifier.fillMaxWidth(), model = model)
            PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = false, model = model)
            // weight(1f) gives the lyrics panel the height left after the header, video and
            // controls.
            LyricsPanel(modifier = Modifier.fillMaxWidth().weight(1f), model = model)
        }
        // The fullscreen flag alone is not enough: without video, or in performance mode, the
        // overlay stays hidden even if the flag is still set.
        if (state.videoFullscreen && state.hasVideo && !perf) {
            FullscreenVideoOverlay(
                player = model.videoPlayer,
                state = state,
                onPlayPause = remember(model) { PlayPauseControlRef(model) },
                onSeek = remember(model) { SeekRelativeRef(model) },
                onToggleFullscreen = remember(model) { ToggleVideoFullscreenAction(model) },
            )
        }
        // In performance mode the jump-point and metronome panels are not composed at all. Their
        // remembered state, such as the dragged card position, is therefore lost on entering
        // performance mode.
        if (perf) {
            PerformanceLyricsOverlay(
                state = state,
                lyricsSp = lyricsFontSp,
                onPlayPause = model::playPause,
                onSeek = model::seekRelative,
                onNext = model::queueNext,
                onPrev = model::queuePrev,
                onExit = model::exitPerformanceMode,
            )
        } else {
            FloatingJumpPointsPanel(model = model)
            MetronomePanel()
        }
    }
}

/** Title, seek bar, transport, pitch and speed, the panel toggles and, if asked, the lyrics. */
@Composable
fun PlayerPanel(modifier: Modifier, lyricsInline: Boolean, model: PlayerViewModel) {
    // The panel collects the state itself rather than taking it as a parameter, so any layout can
    // place it with just the model.
    val state by model.state.collectAsState()
    // The metronome view model is fetched here only so the chip row can show and toggle whether
    // the metronome is open.
    val metronome: MetronomeViewModel = viewModel(factory = MetronomeViewModel.Factory)
    val metronomeState by metronome.state.collectAsState()
    // The callback objects are remembered per model, so recomposition reuses them instead of
    // building new ones.
    val setPitch = remember(model) { SetPitchSemitonesRef(model) }
    val setSpeed = remember(model) { SetSpeedRef(model) }
    val seek = remember(model) { SeekRelativeRef(model) }
    // Null means the slider follows playback. A non-null value is the thumb position during a
    // drag, which keeps position updates from making the thumb jump.
    var dragging by remember { mutableStateOf<Float?>(null) }

    Column(modifier.padding(horizontal = 12.dp)) {
        // Swiping across the title block moves to the next or previous song.
        Column(Modifier.fillMaxWidth().pointerInput(model, PlayerGestureHandler(model))) {
            // The song title comes first, then the error, then a placeholder, so an error with no
            // song loaded takes the title's place.
            Text(
                state.song?.title ?: state.error ?: "Nothing is playing",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The queue position is added only when non-empty, so the line can hold just the
            // artist, just the position, both or nothing.
            val subtitle = listOfNotNull(state.song?.artist, state.queuePos.takeIf { it.isNotEmpty() })
            if (subtitle.isNotEmpty()) Text(subtitle.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            // With no song the error is already the title above, so it is repeated here only when
            // a song is loaded.
            state.error?.takeIf { state.song != null }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        // The range's upper end is at least 1 so it never collapses to 0..0. A zero duration also
        // disables the slider. The value is clamped, so position 5000 with duration 3000 shows
        // 3000. A drag seeks once, on release, then returns to following playback.
        Slider(
            value = (dragging ?: state.positionMs.toFloat()).coerceIn(0f, state.durationMs.toFloat().coerceAtLeast(1f)),
            onValueChange = { dragging = it },
            onValueChangeFinished = { dragging?.let { model.seekTo(it.toLong()) }; dragging = null },
            valueRange = 0f..state.durationMs.toFloat().coerceAtLeast(1f),
            enabled = state.durationMs > 0,
        )
        // The elapsed and total times are pinned to either edge by the weighted spacer between
        // them.
        Row {
            Text(formatMs(state.positionMs), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.weight(1f))
            Text(formatMs(state.durationMs), style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Previous needs only a loaded song, but next also needs state.hasNext, so the last
            // song in the queue disables only the next button.
            IconButton(onClick = SkipPrevRef(model), enabled = state.song != null, content = ComposableSingletonsPlayerScreenKt.previousSongIcon)
            // The rewind and fast-forward buttons move by 10 000 ms, the same step as a tap on the
            // outer thirds of the video.
            IconButton(onClick = { seek(-10_000) }, content = ComposableSingletonsPlayerScreenKt.rewindIcon)
            FilledIconButton(onClick = PlayPauseRef(model)) {
                if (state.isPlaying) Icon(Icons.Default.Pause, "Pause") else Icon(Icons.Default.PlayArrow, "Play")
            }
            IconButton(onClick = { seek(10_000) }, content = ComposableSingletonsPlayerScreenKt.fastForwardIcon)
            IconButton(onClick = SkipNextRef(model), enabled = state.hasNext, content = ComposableSingletonsPlayerScreenKt.nextSongIcon)
        }
        // The pitch and speed rows exist only while the Audio chip is on. The chip row below stays
        // visible, so the rows can be brought back.
        if (state.audioVisible) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(PanelPitchLabelFunction(state.pitchSemitones), modifier = Modifier.weight(1f))
                // Each press sends the current semitones plus or minus one to setPitch; this code
                // sets no limit on the value.
                IconButton(onClick = { setPitch(state.pitchSemitones - 1) }) { Icon(Icons.Default.Remove, "Pitch down") }
                Text(PitchLabelRef(state.pitchSemitones))
                IconButton(onClick = { setPitch(state.pitchSemitones + 1) }) { Icon(Icons.Default.Add, "Pitch up") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Speed", modifier = Modifier.weight(1f))
                // Speed moves by PlayerViewModel.SPEED_STEP per press, and Reset sends
                // SPEED_DEFAULT instead of stepping.
                IconButton(onClick = { setSpeed(state.speedPercent - PlayerViewModel.SPEED_STEP) }) { Icon(Icons.Default.Remove, "Slower") }
                Text("${state.speedPercent}%")
                IconButton(onClick = { setSpeed(state.speedPercent + PlayerViewModel.SPEED_STEP) }) { Icon(Icons.Default.Add, "Faster") }
                TextButton(onClick = { setSpeed(PlayerViewModel.SPEED_DEFAULT) }) { Text("Reset") }
            }
        }
        // The chip row scrolls sideways, so all six toggles stay reachable on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = state.audioVisible, onClick = ToggleAudioVisibleRef(model), label = { Text("Audio") })
            FilterChip(selected = state.videoVisible, onClick = ToggleVideoVisibleRef(model), label = { Text("Video") })
            FilterChip(selected = state.lyricsVisible, onClick = ToggleLyricsVisibleRef(model), label = { Text("Lyrics") })
            FilterChip(selected = state.repeatOne, onClick = ToggleRepeatOneRef(model), label = { Text("Repeat one") })
            FilterChip(selected = state.jumpPointsVisible, onClick = model::toggleJumpPointsVisible, label = { Text("Jump points") })
            // This chip shows the metronome's own open state, not a field of the player state.
            FilterChip(selected = metronomeState.isOpen, onClick = MetronomeToggleOpenRef(metronome), label = { Text("Metronome") })
        }
        // The phone screen passes false and shows lyrics in LyricsPanel instead. When true, the
        // header and text appear here whenever lyrics are on.
        if (lyricsInline && state.lyricsVisible) {
            LyricsActions(
                model, state.song,
                perf = ComposableSingletonsPlayerScreenKt.inlineLyricsPerformanceIcon,
                edit = ComposableSingletonsPlayerScreenKt.inlineLyricsEditIcon,
                search = ComposableSingletonsPlayerScreenKt.inlineLyricsSearchIcon,
                add = ComposableSingletonsPlayerScreenKt.inlineLyricsAddIcon,
                enterPerformance = EnterPerformanceModeAction(model),
            )
            // The inline text is capped at 200 dp and scrolls inside that height. Blank or missing
            // lyrics show no text, only the header.
            state.song?.lyrics?.takeIf { it.isNotBlank() }?.let { LyricsText(it, Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) }
        }
    }
}

/** The lyrics column; hidden while lyrics are switched off. */
@Composable
fun LyricsPanel(modifier: Modifier, model: PlayerViewModel) {
    val state by model.state.collectAsState()
    val lyricsSp by AppPreferences.lyricsFontSp.collectAsState()
    // The state is collected before this early return, so the panel recomposes and reappears when
    // lyrics are switched back on.
    if (!state.lyricsVisible) return
    Column(modifier.padding(horizontal = 12.dp)) {
        LyricsActions(
            model, state.song,
            perf = ComposableSingletonsPlayerScreenKt.lyricsPanelPerformanceIcon,
            edit = ComposableSingletonsPlayerScreenKt.lyricsPanelEditIcon,
            search = ComposableSingletonsPlayerScreenKt.lyricsPanelSearchIcon,
            add = ComposableSingletonsPlayerScreenKt.lyricsPanelAddIcon,
            enterPerformance = EnterPerformanceModeRef(model),
        )
        // Splitting into lines lets the LazyColumn compose only the visible lines. Missing or
        // blank lyrics give an empty list, leaving only the bottom spacer.
        val lines = state.song?.lyrics?.takeIf { it.isNotBlank() }?.lines().orEmpty()
        // weight(1f, fill = false) lets the list shrink to its content but never grow past the
        // height left in the panel.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            items(lines) { Text(it, fontSize = lyricsSp.sp) }
            item(content = ComposableSingletonsPlayerScreenKt.lyricsBottomSpacer)
        }
    }
}

@Composable
private fun LyricsText(lyrics: String, modifier: Modifier) {
    // The text reads the font-size preference itself, so callers pass only the text and a
    // modifier.
    val lyricsSp by AppPreferences.lyricsFontSp.collectAsState()
    Text(lyrics, fontSize = lyricsSp.sp, modifier = modifier)
}

/** Header of a lyrics surface: performance mode, edit or add by hand, and the Genius search. */
@Composable
private fun LyricsActions(
    model: PlayerViewModel,
    song: Song?,
    perf: @Composable () -> Unit,
    edit: @Composable () -> Unit,
    search: @Composable () -> Unit,
    add: @Composable () -> Unit,
    enterPerformance: () -> Unit,
) {
    // The dialog flags live in each header, so the inline header and the panel header open their
    // dialogs separately.
    var editing by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    // Null and blank lyrics both count as none, which shows the add icon instead of the edit icon.
    val hasLyrics = !song?.lyrics.isNullOrBlank()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Lyrics", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        // Without a song, the header shows only the "Lyrics" label, so no dialog can be opened.
        if (song != null) {
            IconButton(onClick = enterPerformance, content = perf)
            IconButton(onClick = { editing = true }, content = if (hasLyrics) edit else add)
            IconButton(onClick = { searching = true }, content = search)
        }
    }
    // Song is checked again because it can become null while a flag is still set; the dialog then
    // stays unshown until a song returns.
    if (editing && song != null) {
        // Saving hands the text to the model and closes the dialog in the same click.
        LyricsEditDialog(
            initialLyrics = song.lyrics.orEmpty(),
            onSave = { model.saveLyrics(it); editing = false },
            onDismiss = { editing = false },
        )
    }
    // Search results are saved with the extra "genius" argument, while the hand edit above calls
    // saveLyrics with the text alone.
    if (searching && song != null) {
        // The player keeps its own copy of the song, so the saved text is handed back to it.
        LyricsSearchDialog(
            song = song,
            onSaved = { model.saveLyrics(it, "genius"); searching = false },
            onDismiss = { searching = false },
        )
    }
}

/** The video, when the song has one and video is shown; taps play, pause or jump 10 s. */
@Composable
fun VideoPanel(modifier: Modifier, model: PlayerViewModel) {
    val state by model.state.collectAsState()
    // The early return comes before the feedback state is created, so that state is dropped
    // whenever video is hidden.
    if (!state.hasVideo || !state.videoVisible) return
    var feedback by remember { mutableStateOf<VideoFeedback?>(null) }
    Box(modifier.background(Color.Black)) {
        // While the full-screen overlay shows, it owns the video surface.
        if (!state.videoFullscreen) {
            // The surface is always a centred 16:9 box, whatever the size of the video.
            VideoSurface(model.videoPlayer, Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(16f / 9f))
        }
        // The transparent layer covers the whole panel and sits above the surface, so it receives
        // the taps.
        Box(Modifier.matchParentSize().videoTaps(state.isPlaying, model::playPause, model::seekRelative) { feedback = it })
        // The lambda clears the icon once FeedbackIcons has shown it for its delay.
        FeedbackIcons(
            feedback,
            back = ComposableSingletonsPlayerScreenKt.videoSeekBackFeedback,
            forward = ComposableSingletonsPlayerScreenKt.videoSeekForwardFeedback,
        ) { feedback = null }
        // The fullscreen button is the last child, so it sits above the tap layer and handles its
        // own taps.
        IconButton(
            onClick = remember(model) { ToggleVideoFullscreenRef(model) },
            modifier = Modifier.align(Alignment.TopEnd),
            content = ComposableSingletonsPlayerScreenKt.fullscreenVideoIcon,
        )
    }
}

/** Full-screen video over everything; taps as on the video panel. */
@Composable
fun FullscreenVideoOverlay(
    player: ExoPlayer,
    state: PlayerUiState,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleFullscreen: () -> Unit,
) {
    var feedback by remember { mutableStateOf<VideoFeedback?>(null) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // This surface has the video to itself, because VideoPanel drops its own surface while
        // fullscreen is on.
        VideoSurface(player, Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(16f / 9f))
        Box(Modifier.matchParentSize().videoTaps(state.isPlaying, onPlayPause, onSeek) { feedback = it })
        FeedbackIcons(
            feedback,
            back = ComposableSingletonsPlayerScreenKt.fullscreenSeekBackFeedback,
            forward = ComposableSingletonsPlayerScreenKt.fullscreenSeekForwardFeedback,
        ) { feedback = null }
        IconButton(
            onClick = onToggleFullscreen,
            modifier = Modifier.align(Alignment.TopEnd),
            content = ComposableSingletonsPlayerScreenKt.exitFullscreenIcon,
        )
    }
}

/**
 * Performance mode: the lyrics alone on a dark screen. Swipes move between songs, taps on the
 * left or right third jump 10 s, a tap in the middle plays or pauses.
 */
@Composable
fun PerformanceLyricsOverlay(
    state: PlayerUiState,
    lyricsSp: Int,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onExit: () -> Unit,
) {
    var feedback by remember { mutableStateOf<VideoFeedback?>(null) }
    // The gesture block below is keyed only on the callbacks. rememberUpdatedState lets it read
    // the current isPlaying without restarting on every play or pause.
    val isPlaying by rememberUpdatedState(state.isPlaying)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(onNext, onPrev, onPlayPause, onSeek) {
                // Taps go through tapZone with this Box's width, so the thirds match the visible
                // screen.
                detectPlayerGestures(
                    onSwipeNext = onNext,
                    onSwipePrev = onPrev,
                    onTap = { feedback = tapZone(it, size.width.toFloat(), isPlaying, onPlayPause, onSeek) },
                )
            },
    ) {
        // Long lyrics scroll vertically. The 24 dp padding keeps the text clear of the exit button
        // and the feedback icons.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
            Text(state.song?.title.orEmpty(), color = Color.White, style = MaterialTheme.typography.titleLarge)
            // The line height is 1.4 times the font size: 30 sp gives 42 sp.
            Text(
                state.song?.lyrics?.takeIf { it.isNotBlank() } ?: "No lyrics",
                color = Color.White,
                fontSize = lyricsSp.sp,
                lineHeight = (lyricsSp * 1.4f).sp,
            )
        }
        FeedbackIcons(
            feedback,
            back = ComposableSingletonsPlayerScreenKt.performanceSeekBackFeedback,
            forward = ComposableSingletonsPlayerScreenKt.performanceSeekForwardFeedback,
        ) { feedback = null }
        // Exit is the last child, so it stays tappable above the gesture area and the lyrics.
        IconButton(
            onClick = onExit,
            modifier = Modifier.align(Alignment.TopEnd),
            content = ComposableSingletonsPlayerScreenKt.exitPerformanceIcon,
        )
    }
}

/** A movable card with the song's jump points, shown while jump points are switched on. */
@Composable
fun BoxScope.FloatingJumpPointsPanel(model: PlayerViewModel) {
    val state by model.state.collectAsState()
    // The card disappears when jump points are off or no song is loaded, and its remembered offset
    // and rename state go with it.
    if (!state.jumpPointsVisible || state.song == null) return
    // The offsets are MutableState objects so the drag handler can write them directly. They start
    // at zero, at the bottom-end corner.
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }
    var renaming by remember { mutableStateOf<JumpPoint?>(null) }
    // The card is aligned to the bottom end first, then shifted by the dragged offsets. Those
    // offsets are read inside the offset lambda, so a drag moves the card without recomposing it.
    Card(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
            .padding(8.dp)
            .widthIn(max = 260.dp),
    ) {
        // Only this top strip takes drags. The Unit key installs the handler once and keeps it for
        // as long as the panel stays composed.
        Box(
            Modifier.fillMaxWidth().pointerInput(Unit, FloatingJumpPointsDragHandler(offsetX, offsetY)).padding(6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.background(MaterialTheme.colorScheme.onSurfaceVariant, RoundedCornerShape(2.dp))) {
                ComposableSingletonsPlayerScreenKt.dragHandleBar()
            }
        }
        Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Jump points", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = { model.addJumpPoint() }, content = ComposableSingletonsPlayerScreenKt.addJumpPointIcon)
        }
        // Each jump point gets one row: tap the time to seek, edit to rename, close to delete.
        state.jumpPoints.forEach { jp ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { model.seekToJumpPoint(jp) }, modifier = Modifier.weight(1f)) {
                    // Blank parts are filtered out, so a point with no label shows only its time,
                    // such as "1:05".
                    Text(listOf(formatMs(jp.positionMs), jp.label).filter { it.isNotBlank() }.joinToString("  "))
                }
                IconButton(onClick = { renaming = jp }) { Icon(Icons.Default.Edit, "Rename jump point") }
                IconButton(onClick = { model.deleteJumpPoint(jp) }) { Icon(Icons.Default.Close, "Delete jump point") }
            }
        }
    }
    // remember(jp) resets the field whenever a different point is chosen. Save trims the label
    // before passing it to the model.
    renaming?.let { jp ->
        var label by remember(jp) { mutableStateOf(jp.label) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Jump point ${formatMs(jp.positionMs)}") },
            text = { OutlinedTextField(value = label, onValueChange = { label = it }, label = { Text("Label") }, singleLine = true) },
            confirmButton = { TextButton(onClick = { model.updateJumpPointLabel(jp, label.trim()); renaming = null }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun VideoSurface(player: Player, modifier: Modifier) {
    // The factory creates the SurfaceView once. Update attaches it to the player, and onRelease
    // detaches it when the view leaves composition, which lets the fullscreen overlay take the
    // video.
    AndroidView(
        factory = { SurfaceView(it) },
        modifier = modifier,
        update = { player.setVideoSurfaceView(it) },
        onRelease = { player.clearVideoSurfaceView(it) },
    )
}

/** Left third: back 10 s; right third: forward 10 s; middle: play or pause. */
private fun tapZone(at: Offset, width: Float, isPlaying: Boolean, onPlayPause: () -> Unit, onSeek: (Long) -> Unit): VideoFeedback =
    when {
        // The width is split into thirds: at 900 px, x below 300 seeks back, x above 600 seeks
        // forward, and 300 to 600 inclusive toggles play.
        at.x < width / 3 -> VideoFeedback.SEEK_BACK.also { onSeek(-10_000) }
        at.x > width * 2 / 3 -> VideoFeedback.SEEK_FORWARD.also { onSeek(10_000) }
        else -> (if (isPlaying) VideoFeedback.PAUSE else VideoFeedback.PLAY).also { onPlayPause() }
    }

/**
 * isPlaying and the callbacks are keys, so the tap detector restarts with the current flag.
 * Otherwise the feedback icon would show the stale play or pause state.
 */
private fun Modifier.videoTaps(
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onFeedback: (VideoFeedback) -> Unit,
): Modifier = pointerInput(isPlaying, onPlayPause, onSeek) {
    detectTapGestures { onFeedback(tapZone(it, size.width.toFloat(), isPlaying, onPlayPause, onSeek)) }
}

/** The icon of the last tap, cleared after a moment. */
@Composable
private fun BoxScope.FeedbackIcons(
    feedback: VideoFeedback?,
    back: @Composable AnimatedVisibilityScope.() -> Unit,
    forward: @Composable AnimatedVisibilityScope.() -> Unit,
    onShown: () -> Unit,
) {
    // The effect is keyed on feedback, so each new value starts a fresh 600 ms wait before onShown
    // clears it. Null starts no timer.
    LaunchedEffect(feedback) {
        if (feedback != null) {
            delay(600)
            onShown()
        }
    }
    // Each seek icon sits at the side of the zone that triggered it, so the feedback appears near
    // the finger.
    AnimatedVisibility(feedback == VideoFeedback.SEEK_BACK, Modifier.align(Alignment.CenterStart).padding(24.dp), content = back)
    AnimatedVisibility(feedback == VideoFeedback.SEEK_FORWARD, Modifier.align(Alignment.CenterEnd).padding(24.dp), content = forward)
    AnimatedVisibility(feedback == VideoFeedback.PLAY || feedback == VideoFeedback.PAUSE, Modifier.align(Alignment.Center)) {
        // The icon shows the action just taken: pausing shows the pause icon, and any other middle
        // tap shows play.
        VideoFeedbackCircle(if (feedback == VideoFeedback.PAUSE) Icons.Default.Pause else Icons.Default.PlayArrow)
    }
}
