/*
 * Builds the player screen for the window width it is given. It reads the stored layout mode and
 * lyrics font size from AppPreferences and obtains one PlayerViewModel. It then picks a wide or a
 * medium arrangement, and each of those switches on LayoutMode to place the dashboard, video,
 * player and lyrics panes at fixed dp widths. The one model instance is passed to every pane and
 * overlay, so all of them observe and drive the same player state. Overlays and floating panels
 * are declared after the arrangement inside one Box, so they draw on top of it.
 */
package com.evrario.pitchplay.ui.layout

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.prefs.LayoutMode
import com.evrario.pitchplay.ui.dashboard.DashboardScreen
import com.evrario.pitchplay.ui.metronome.MetronomePanel
import com.evrario.pitchplay.ui.player.FloatingJumpPointsPanel
import com.evrario.pitchplay.ui.player.FullscreenVideoOverlay
import com.evrario.pitchplay.ui.player.LyricsPanel
import com.evrario.pitchplay.ui.player.PerformanceLyricsOverlay
import com.evrario.pitchplay.ui.player.PlayerPanel
import com.evrario.pitchplay.ui.player.PlayerViewModel
import com.evrario.pitchplay.ui.player.VideoPanel

/**
 * Top-level shell: picks the expanded or medium arrangement based on [maxWidth] and the selected
 * [LayoutMode], and stacks the fullscreen video overlay, the performance lyrics overlay and the
 * floating panels on top of it.
 *
 * [FloatingJumpPointsPanel] and [MetronomePanel] are composed once, at the root Box level, rather
 * than inside each layout, so their composition survives a layout-mode change.
 */
@Composable
fun AdaptiveLayout(
    maxWidth: Dp,
    onOpenSettings: () -> Unit,
    onOpenPlayer: () -> Unit,
    onOpenSync: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this function whenever a preference changes, so picking another
    // mode or font size swaps the arrangement or restyles the lyrics at once, with no restart.
    val layoutMode by AppPreferences.layoutMode.collectAsState()
    val lyricsFontSp by AppPreferences.lyricsFontSp.collectAsState()

    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so it survives
    // recomposition and width changes; passing it down explicitly gives every child this exact
    // instance.
    val model: PlayerViewModel = viewModel(factory = PlayerViewModel.Factory)
    val state by model.state.collectAsState()

    // The performance flag gates four things below: the back handler, the fullscreen video
    // overlay, the lyrics takeover and the floating panels.
    val perf = state.performanceMode
    // While performance mode is on, system back leaves that mode instead of leaving the screen;
    // when it is off the handler is disabled and back falls through to outer handlers.
    BackHandler(enabled = perf) { model.exitPerformanceMode() }

    // Wide tablets get the expanded layout; everything else is medium.
    val expanded = maxWidth >= 1000.dp

    // Insets padding on the root keeps every child, overlays included, clear of the status and
    // navigation bars. Box draws children in declaration order, so each later child covers the
    // earlier ones.
    Box(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopStart,
    ) {
        // The comparison includes the boundary, so a width of exactly 1000dp is expanded and 999dp
        // is medium.
        if (expanded) {
            ExpandedLayout(
                mode = layoutMode,
                onOpenSettings = onOpenSettings,
                onOpenSync = onOpenSync,
                model = model,
            )
        } else {
            MediumLayout(
                mode = layoutMode,
                onOpenSettings = onOpenSettings,
                onOpenSync = onOpenSync,
                model = model,
            )
        }

        // Immersive video overlay, not shown while performance mode covers everything.
        if (state.videoFullscreen && state.hasVideo && !perf) {
            // All three conditions must hold, so videoFullscreen left true while the track has no
            // video shows nothing.
            FullscreenVideoOverlay(
                player = model.videoPlayer,
                state = state,
                onPlayPause = model::playPause,
                onSeek = model::seekRelative,
                onToggleFullscreen = model::toggleVideoFullscreen,
            )
        }

        // Performance-mode lyrics takeover.
        if (perf) {
            // Declared after the arrangement and the video overlay, so it covers both. Skip and
            // track controls are wired straight to the model.
            PerformanceLyricsOverlay(
                state = state,
                lyricsSp = lyricsFontSp,
                onPlayPause = model::playPause,
                onSeek = model::seekRelative,
                onNext = model::queueNext,
                onPrev = model::queuePrev,
                onExit = model::exitPerformanceMode,
            )
        }

        // Floating panels, composed here independently of which layout mode is selected.
        if (!perf) {
            // Being last in the Box, these float above everything else. When perf turns true they
            // leave composition and are disposed, and they are composed fresh when it turns false.
            FloatingJumpPointsPanel(model = model)
        }
        if (!perf) {
            MetronomePanel()
        }
    }
}

// ---------------------------------------------------------------------------
// Expanded (wide) — Dashboard | Video+Player | Lyrics
// ---------------------------------------------------------------------------

@Composable
private fun ExpandedLayout(
    mode: LayoutMode,
    onOpenSettings: () -> Unit,
    onOpenSync: () -> Unit,
    model: PlayerViewModel,
) {
    // Auto, LyricsFocus and PlaylistFocus share one three-pane shape and differ only in dashboard
    // and lyrics widths. Auto uses 340/360, LyricsFocus 240/460 and PlaylistFocus 460/260. For
    // example, at 1000dp in LyricsFocus the middle column gets 1000 − 240 − 460 = 300dp, minus the
    // two dividers.
    when (mode) {
        LayoutMode.Auto -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier
                        .width(340.dp)
                        .fillMaxHeight(),
                )
                VerticalDivider()
                // weight(1f) inside the Row makes this column take whatever width is left after
                // the fixed-width dashboard, the dividers and the lyrics pane are measured.
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    VideoPanel(modifier = Modifier.fillMaxWidth(), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                }
                VerticalDivider()
                LyricsPanel(modifier = Modifier.width(360.dp).fillMaxHeight(), model = model)
            }
        }
        // This mode has no lyrics pane. VideoPanel is weighted here, so it fills the height
        // PlayerPanel leaves free. In the other three-pane modes it is unweighted and takes only
        // its own height.
        LayoutMode.VideoFocus -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier.width(260.dp).fillMaxHeight(),
                )
                VerticalDivider()
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    VideoPanel(modifier = Modifier.fillMaxWidth().weight(1f), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                }
            }
        }
        LayoutMode.LyricsFocus -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier.width(240.dp).fillMaxHeight(),
                )
                VerticalDivider()
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    VideoPanel(modifier = Modifier.fillMaxWidth(), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                }
                VerticalDivider()
                LyricsPanel(modifier = Modifier.width(460.dp).fillMaxHeight(), model = model)
            }
        }
        // The widest dashboard leaves the middle column the least room. At exactly 1000dp that is
        // 1000 − 460 − 260 = 280dp, minus the dividers.
        LayoutMode.PlaylistFocus -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier.width(460.dp).fillMaxHeight(),
                )
                VerticalDivider()
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    VideoPanel(modifier = Modifier.fillMaxWidth(), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                }
                VerticalDivider()
                LyricsPanel(modifier = Modifier.width(260.dp).fillMaxHeight(), model = model)
            }
        }
        // This branch depends only on the stored LayoutMode, not on state.performanceMode. It has
        // no dashboard and no lyrics pane, and PlayerPanel gets lyricsInline = false. The icon
        // button is the only route to settings in this arrangement.
        LayoutMode.Performance -> {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize()) {
                    VideoPanel(modifier = Modifier.fillMaxWidth().weight(1f), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = false, model = model)
                }
                // The enclosing Box lets the button sit over the top-right corner of the video
                // instead of taking layout space.
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    content = ComposableSingletonsAdaptiveLayoutKt.expandedSettingsIcon,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Medium — two columns: Dashboard | Video+Player+Lyrics
// ---------------------------------------------------------------------------

@Composable
private fun MediumLayout(
    mode: LayoutMode,
    onOpenSettings: () -> Unit,
    onOpenSync: () -> Unit,
    model: PlayerViewModel,
) {
    // Medium arrangements never have a third column; any lyrics pane is stacked under the player
    // in the single right-hand column.
    when (mode) {
        // LyricsPanel carries weight(1f), so it takes whatever height remains after the unweighted
        // video and player panes.
        LayoutMode.Auto -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier.width(320.dp).fillMaxHeight(),
                )
                VerticalDivider()
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                VideoPanel(modifier = Modifier.fillMaxWidth(), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                    LyricsPanel(modifier = Modifier.fillMaxWidth().weight(1f), model = model)
                }
            }
        }
        // Same as the expanded VideoFocus except for the narrower 240dp dashboard.
        LayoutMode.VideoFocus -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier.width(240.dp).fillMaxHeight(),
                )
                VerticalDivider()
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                VideoPanel(modifier = Modifier.fillMaxWidth().weight(1f), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                }
            }
        }
        // Unlike every other medium mode, this one drops VideoPanel, leaving the player above a
        // lyrics pane that fills the remaining height.
        LayoutMode.LyricsFocus -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier.width(240.dp).fillMaxHeight(),
                )
                VerticalDivider()
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                    LyricsPanel(modifier = Modifier.fillMaxWidth().weight(1f), model = model)
                }
            }
        }
        // No lyrics pane here. At 800dp the right-hand column gets 800 − 420 = 380dp, minus the
        // divider.
        LayoutMode.PlaylistFocus -> {
            Row(modifier = Modifier.fillMaxSize()) {
                DashboardScreen(
                    {},
                    onOpenSettings,
                    onOpenSync,
                    modifier = Modifier.width(420.dp).fillMaxHeight(),
                )
                VerticalDivider()
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    VideoPanel(modifier = Modifier.fillMaxWidth(), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = true, model = model)
                }
            }
        }
        // Laid out the same as the expanded Performance branch; only the icon content passed to
        // the button differs.
        LayoutMode.Performance -> {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize()) {
                    VideoPanel(modifier = Modifier.fillMaxWidth().weight(1f), model = model)
                    PlayerPanel(modifier = Modifier.fillMaxWidth(), lyricsInline = false, model = model)
                }
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    content = ComposableSingletonsAdaptiveLayoutKt.mediumSettingsIcon,
                )
            }
        }
    }
}
