package com.evrario.pitchplay.data.sync

import com.evrario.pitchplay.data.cloud.CloudAccountRepository

class SyncRepository {

    // Checks the linked library for private ownership from the cloud account state and the scopes of the stored sync bindings.
    private suspend fun linkedLibrary(): Boolean {
        // Account state is read once, before the bindings query, so the two inputs may differ in
        // time.
        val account = getApp().cloudAccountRepository.state.value
        // Only STORAGE_LOCKED counts as locked; every other status is passed as false.
        return LinkedLanBoundary.hasPrivateOwnership(
            account.boundUserId,
            account.status == CloudAccountRepository.Status.STORAGE_LOCKED,
            getApp().database.cloudSyncDao().bindings().map { binding -> binding.scope },
        )
    }

}
