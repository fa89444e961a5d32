/*
 * Holds fixed composable lambdas (icons, seek-feedback circles and spacers) as vals of one object,
 * so each lambda is built once when the object initializes and the same instance is handed out on
 * every use. Most entries draw a Material icon with a content description for accessibility; the
 * ones typed with a receiver can only run inside a lazy list item or an AnimatedVisibility block.
 * Several entries draw the same thing under different names, so each caller can change its own
 * entry without affecting the others.
 */
package com.evrario.pitchplay.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("unused")
internal object ComposableSingletonsPlayerScreenKt {
  /**
   * Default icon size applies here, unlike the 20dp action icons below.
   */
  internal val backIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to playlist")
  }

  internal val addJumpPointIcon: @Composable() () -> Unit = @Composable {
    // The content description is what accessibility services read; 20dp keeps the icon smaller
    // than the default size.
    Icon(Icons.Default.Add, "Add jump point at current position", Modifier.size(20.0.dp))
  }

  internal val previousSongIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.SkipPrevious, "Previous song")
  }

  internal val rewindIcon: @Composable() () -> Unit = @Composable {
    // "-10s" is only the spoken label; seeking is done by whatever button wraps this icon.
    Icon(Icons.Default.FastRewind, "-10s")
  }

  internal val fastForwardIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.FastForward, "+10s")
  }

  internal val nextSongIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.SkipNext, "Next song")
  }

  /**
   * Shares the Fullscreen glyph with the performance-mode icons; only the description tells them
   * apart.
   */
  internal val fullscreenVideoIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Fullscreen, "Full-screen video", Modifier.size(20.0.dp))
  }

  internal val lyricsPanelPerformanceIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Fullscreen, "Start performance mode", Modifier.size(20.0.dp))
  }

  internal val lyricsPanelEditIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Edit lyrics", Modifier.size(20.0.dp))
  }

  internal val lyricsPanelSearchIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Search, "Find lyrics on Genius", Modifier.size(20.0.dp))
  }

  /**
   * Reuses the Edit glyph from the edit action, so adding and editing look the same and differ
   * only in description.
   */
  internal val lyricsPanelAddIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Add lyrics manually", Modifier.size(20.0.dp))
  }

  /**
   * The LazyItemScope receiver means this can only be passed as item content of a lazy list; it
   * adds 32dp of empty space after the last entry.
   */
  internal val lyricsBottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(Modifier.height(32.0.dp))
  }

  internal val inlineLyricsPerformanceIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Fullscreen, "Start performance mode", Modifier.size(20.0.dp))
  }

  internal val inlineLyricsEditIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Edit lyrics", Modifier.size(20.0.dp))
  }

  internal val inlineLyricsSearchIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Search, "Find lyrics on Genius", Modifier.size(20.0.dp))
  }

  internal val inlineLyricsAddIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Add lyrics manually", Modifier.size(20.0.dp))
  }

  /**
   * The AnimatedVisibilityScope receiver restricts this to AnimatedVisibility content, so the
   * circle appears and disappears with that block's enter and exit transitions.
   */
  internal val videoSeekBackFeedback: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastRewind)
  }

  internal val videoSeekForwardFeedback: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastForward)
  }

  internal val exitPerformanceIcon: @Composable() () -> Unit = @Composable {
    // White tint and 28dp are fixed here rather than taken from the theme, so the icon keeps that
    // colour whatever it is drawn over.
    Icon(Icons.Default.FullscreenExit, "Exit performance mode", Modifier.size(28.0.dp),
        tint = Color.White)
  }

  internal val dragHandleBar: @Composable() () -> Unit = @Composable {
    // A Spacer draws nothing by itself; this only reserves a 40 by 4 dp area, so any visible bar
    // needs a background from the caller.
    Spacer(Modifier.size(width = 40.0.dp, height = 4.0.dp))
  }

  /**
   * Same content as the video seek-back feedback, kept as a separate entry for the performance
   * view.
   */
  internal val performanceSeekBackFeedback: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastRewind)
  }

  internal val performanceSeekForwardFeedback: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastForward)
  }

  internal val fullscreenSeekBackFeedback: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastRewind)
  }

  internal val fullscreenSeekForwardFeedback: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastForward)
  }

  internal val exitFullscreenIcon: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.FullscreenExit, "Exit full-screen", Modifier.size(28.0.dp),
        tint = Color.White)
  }
}
