package com.evrario.pitchplay.ui.player

/** 영상 화면 탭 시 잠깐 뜨는 재생 상태 아이콘 종류. */
enum class VideoFeedback { PLAY, PAUSE, SEEK_BACK, SEEK_FORWARD }
