/*
 * Queues a cloud sync operation for a confirmed preview unless one with the same id exists,
 * numbering it with the DAO's next sequence for that endpoint, owner and group scope.
 */
package com.evrario.pitchplay.data.groupcatalog

import com.evrario.pitchplay.data.db.CloudSyncOperation

internal suspend fun GroupCatalogRepository.confirmPreviewBlock(id: String?, preview: GroupCatalogRepository.Preview) {
    // An operation with this id is already queued.
    if (dao.operation(id!!) != null) return
    // The id is passed twice, and the body goes in beside its Contribution.sha hash.
    dao.enqueue(
        CloudSyncOperation(
            id,
            "https://sync.pitchplay.example",
            preview.owner,
            scope(preview.group),
            "group_" + preview.action,
            id,
            null,
            preview.generation,
            preview.body,
            Contribution.sha(preview.body),
            dao.nextSequence("https://sync.pitchplay.example", preview.owner, scope(preview.group))
        )
    )
}
