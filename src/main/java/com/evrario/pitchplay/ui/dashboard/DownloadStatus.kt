/*
 * Immutable snapshot of one background download: its WorkManager job ID and state, its progress,
 * attempt counters, final technique and result, and any error text.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.work.WorkInfo
import java.util.UUID

data class DownloadStatus(
    val workId: UUID,
    val url: String,
    val videoId: String?,
    val phase: String,
    val pct: Int,
    val line: String?,
    val attemptIndex: Int,
    val attemptTotal: Int,
    val attemptId: String?,
    val attemptName: String?,
    val finalTechniqueId: String?,
    val finalTechniqueName: String?,
    val finalResult: String?,
    val state: WorkInfo.State,
    val errorMessage: String?,
)
