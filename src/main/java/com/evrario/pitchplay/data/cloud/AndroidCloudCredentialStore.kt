package com.evrario.pitchplay.data.cloud

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File

/**
 * Kept in noBackupFilesDir, which backups and device transfers leave out, so a restored copy of
 * the app never carries this device's session. A missing file is an empty account; a file that
 * cannot be parsed throws.
 */
class AndroidCloudCredentialStore(
    context: Context,
    private val file: AtomicFile = AtomicFile(File(context.noBackupFilesDir, "cloud-account.json")),
) : CloudCredentialStore {
    private val gson = Gson()

    override fun load(): StoredCloudAccount {
        if (!file.baseFile.exists()) return StoredCloudAccount()
        val text = file.readFully().toString(Charsets.UTF_8)
        return checkNotNull(gson.fromJson(text, StoredCloudAccount::class.java))
    }

    override fun save(value: StoredCloudAccount) {
        val output = file.startWrite()
        try {
            output.write(gson.toJson(value).toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }
}
