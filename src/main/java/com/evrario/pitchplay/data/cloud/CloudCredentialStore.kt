package com.evrario.pitchplay.data.cloud

/**
 * load and save throw when the store cannot be read or written; the repository then locks
 * account actions.
 */
interface CloudCredentialStore {
    fun load(): StoredCloudAccount
    fun save(value: StoredCloudAccount)
}
