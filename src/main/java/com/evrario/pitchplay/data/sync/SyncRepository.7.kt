package com.evrario.pitchplay.data.sync

import android.content.Context
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.db.CloudSyncDao
import com.evrario.pitchplay.data.personalsync.PersonalMediaReference
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import java.io.File

class SyncRepository(private val context: Context) {

    // Checks that the account, binding generation, song shadow and server media reference
    // still match the linked media before a transfer goes on.
    private suspend fun guardLinkedBoundary(
        userId: String,
        syncDao: CloudSyncDao,
        scopeKey: String,
        deviceId: String,
        generation: String,
        personalSyncRepository: PersonalSyncRepository,
        descriptor: LinkedMediaDescriptor
    ) {
        val snapshot = getApp().cloudAccountRepository.state.value
        // OFFLINE passes, so losing connectivity alone does not abort the transfer.
        if (snapshot.boundUserId != userId ||
            snapshot.status !in setOf(
                CloudAccountRepository.Status.SIGNED_IN,
                CloudAccountRepository.Status.OFFLINE
            )
        ) error("Account authorization changed")
        val binding = syncDao.binding(scopeKey, userId, deviceId)
        // A missing binding also fails, since null never equals the non-null generation.
        if (binding?.generation != generation) error("Server history changed; reconcile before transfer")
        val shadow = syncDao.shadow(
            scopeKey,
            userId,
            deviceId,
            "song",
            descriptor.songId
        )
        // A missing shadow counts as paused.
        if (shadow == null || !shadow.syncEnabled) error("Song transfer was paused")
        val references = personalSyncRepository.serverMediaReferences(descriptor.songId)
        // A role with no server reference yields null, which never equals the descriptor's
        // reference, so that fails too. Both hash and size must match.
        if (references[descriptor.role] !=
            PersonalMediaReference(descriptor.sha256, descriptor.bytes)
        ) error("Selected media reference changed")
    }

    /**
     * Base APK plus any splits. Null splits count as none, and missing or empty files are dropped.
     */
    private fun ownApkFiles(): List<File> = (listOf(File(context.applicationInfo.sourceDir)) +
        context.applicationInfo.splitSourceDirs.orEmpty().map(::File))
        .filter { it.exists() && it.length() > 0L }

}
