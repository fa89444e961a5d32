package com.evrario.pitchplay.data.backup

import com.evrario.pitchplay.data.share.SongPackageJson

/** A parsed backup summarized before it is restored. */
data class RestorePreview(
    val songCount: Int,
    val createdAt: String,
    val estimatedDownloadBytes: Long,
    /** Raw song packages from the backup. */
    val songPackages: List<SongPackageJson>,
    val cloudSyncJson: String? = null,
    val cloudRestoreNotice: String =
        "Legacy backup: cloud identities and synchronization history are unavailable. Cloud sync will be paused.",
)
