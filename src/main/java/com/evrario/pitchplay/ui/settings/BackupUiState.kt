/*
 * Sealed set of states that a backup export or restore reports to the settings UI, with extra data
 * only where a step finished or failed.
 */
package com.evrario.pitchplay.ui.settings

import com.evrario.pitchplay.data.backup.RestorePreview

sealed class BackupUiState {
    object Idle : BackupUiState()
    object Working : BackupUiState()
    /**
     * Carries the exported size as a byte count.
     */
    data class ExportDone(val bytes: Long) : BackupUiState()
    data class RestoreReady(val preview: RestorePreview) : BackupUiState()
    data class RestoreDone(val songCount: Int) : BackupUiState()
    data class Error(val message: String) : BackupUiState()
}
