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

/**
 * Each lambda here reads only constants and captures nothing, so one instance per val is built
 * when this object loads and is shared by every call site and recomposition.
 */
@Suppress("unused")
internal object ComposableSingletonsPlayerScreenKt {
  internal val lambda_neg1735798309: @Composable() () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to playlist")
  }

  internal val lambda_neg1685912684: @Composable() () -> Unit = @Composable {
    // 20 dp is smaller than the 24 dp Material icon default. The icons that pass no modifier keep
    // 24 dp.
    Icon(Icons.Default.Add, "Add jump point at current position", Modifier.size(20.0.dp))
  }

  internal val lambda_neg1189833834: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.SkipPrevious, "Previous song")
  }

  internal val lambda_neg1401480833: @Composable() () -> Unit = @Composable {
    // The content description is what accessibility services announce for the icon, so this short
    // label is the spoken text for the button.
    Icon(Icons.Default.FastRewind, "-10s")
  }

  internal val lambda_1466194877: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.FastForward, "+10s")
  }

  internal val lambda_752549084: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.SkipNext, "Next song")
  }

  internal val lambda_1410790653: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Fullscreen, "Full-screen video", Modifier.size(20.0.dp))
  }

  internal val lambda_453924285: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Fullscreen, "Start performance mode", Modifier.size(20.0.dp))
  }

  internal val lambda_1926711170: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Edit lyrics", Modifier.size(20.0.dp))
  }

  internal val lambda_neg1578431847: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Search, "Find lyrics on Genius", Modifier.size(20.0.dp))
  }

  internal val lambda_neg15695358: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Add lyrics manually", Modifier.size(20.0.dp))
  }

  /**
   * The LazyItemScope receiver ties this spacer to a lazy list item slot. It cannot be used as
   * plain composable content.
   */
  internal val lambda_1325610185: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(Modifier.height(32.0.dp))
  }

  internal val lambda_neg1260317365: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Fullscreen, "Start performance mode", Modifier.size(20.0.dp))
  }

  internal val lambda_1396436326: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Edit lyrics", Modifier.size(20.0.dp))
  }

  internal val lambda_767144687: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Search, "Find lyrics on Genius", Modifier.size(20.0.dp))
  }

  internal val lambda_neg2012699930: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Edit, "Add lyrics manually", Modifier.size(20.0.dp))
  }

  /**
   * The AnimatedVisibilityScope receiver means this content is only valid inside
   * AnimatedVisibility, so the circle appears and disappears with that block's enter and exit
   * transitions.
   */
  internal val lambda_1163624102: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastRewind)
  }

  internal val lambda_neg1420692347: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastForward)
  }

  internal val lambda_neg115598985: @Composable() () -> Unit = @Composable {
    // The tint is fixed to white rather than taken from the theme, so it does not change with
    // light or dark mode.
    Icon(Icons.Default.FullscreenExit, "Exit performance mode", Modifier.size(28.0.dp),
        tint = Color.White)
  }

  internal val lambda_962124645: @Composable() () -> Unit = @Composable {
    // This spacer only reserves a 40 by 4 dp area and draws nothing itself.
    Spacer(Modifier.size(width = 40.0.dp, height = 4.0.dp))
  }

  internal val lambda_neg2135548825: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastRewind)
  }

  internal val lambda_890748392: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastForward)
  }

  internal val lambda_neg1844649536: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastRewind)
  }

  internal val lambda_neg1601112673: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable {
    VideoFeedbackCircle(icon = Icons.Default.FastForward)
  }

  internal val lambda_1849970848: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.FullscreenExit, "Exit full-screen", Modifier.size(28.0.dp),
        tint = Color.White)
  }
}
