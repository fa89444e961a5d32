package com.evrario.pitchplay.ui.player

/**
 * Log tag for player view-model messages; file-private like the sync constants.
 */
private const val TAG = "PlayerVM"

/** 비디오-음성 동기 기준 재생 오차(ms). 비디오가 오디오와 이만큼 어긋나면 재동기화. */
private const val VIDEO_SYNC_THRESHOLD_MS = 500L

/**
 * 비디오-음성 동기 보정 지연(ms). 음수 = 비디오가 음성보다 이 시간만큼 "먼저" 재생.
 */
private const val VIDEO_AUDIO_LATENCY_MS = -25L
