/*
 * Holds one immutable snapshot of everything the player screen draws: the loaded song, position
 * and duration, pitch and speed, which panels are visible, queue navigation and jump points.
 * PlayerViewModel swaps in a new copy whenever any field changes.
 */
package com.evrario.pitchplay.ui.player

import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song

data class PlayerUiState(
    val song: Song? = null,
    val isReady: Boolean = false,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val pitchSemitones: Int = 0,
    val speedPercent: Int = PlayerViewModel.SPEED_DEFAULT,
    val lyricsVisible: Boolean = true,
    val audioVisible: Boolean = true,
    val videoVisible: Boolean = true,
    val hasVideo: Boolean = false,
    val videoFullscreen: Boolean = false,
    val performanceMode: Boolean = false,
    val error: String? = null,
    val jumpPoints: List<JumpPoint> = emptyList(),
    val jumpPointsVisible: Boolean = true, // 점프 포인트 바 표시/숨김
    val hasPrev: Boolean = false,
    val hasNext: Boolean = false,
    val queuePos: String = "",
    // 한 곡 반복 (곡 끝나면 자동으로 처음부터 다시).
    val repeatOne: Boolean = false,
)
