package com.evrario.pitchplay.data.sync

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.util.Log
import androidx.core.content.IntentCompat
import com.evrario.pitchplay.PitchPlayApp
import java.io.File

/**
 * Receives [PackageInstaller] session status intents.
 *
 * When the system needs user confirmation to complete an APK install, it provides the
 * confirmation UI intent inside [Intent.EXTRA_INTENT]; we forward it to [SyncRepository].
 *
 * The Activity finishes itself after handling each status and does not render any content.
 *
 * Temp APK files are cleaned up when a final (non-PENDING_USER_ACTION) status arrives.
 */
class InstallConfirmActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Log inbound intent details
        Log.i(TAG, "onCreate: action=${intent?.action} extras=${intent?.extras?.keySet()?.toList()}")
        handleInstallStatus(intent)
    }

    /**
     * Handles a status intent delivered while this Activity is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i(TAG, "onNewIntent: action=${intent.action} extras=${intent.extras?.keySet()?.toList()}")
        handleInstallStatus(intent)
    }

    private fun handleInstallStatus(intent: Intent) {
        // An intent without EXTRA_STATUS counts as STATUS_FAILURE, so it takes the failure branch,
        // which deletes temp APKs and finishes.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        Log.i(TAG, "APK install status=$status msg=$statusMessage")

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The installer's confirmation screen arrives as a nested Intent; it is handed to
                // SyncRepository rather than started from this Activity.
                val confirmIntent = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                Log.i(TAG, "STATUS_PENDING_USER_ACTION: confirm=$confirmIntent")
                if (confirmIntent != null) {
                    val repo = (application as PitchPlayApp).syncRepository
                    repo.deliverInstallConfirmIntent(confirmIntent)
                    Log.i(TAG, "Delivered installer confirm intent to SyncRepository")
                } else {
                    Log.e(TAG, "STATUS_PENDING_USER_ACTION arrived with no EXTRA_INTENT")
                }
                // finish() runs below for every status.
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "APK install succeeded — app will restart")
                cleanupTempApks()
            }
            else -> {
                Log.w(TAG, "APK install failed or cancelled (status=$status): $statusMessage")
                cleanupTempApks()
            }
        }

        // Runs for every status, so this Activity, which shows no content, never stays open.
        finish()
    }

    private fun cleanupTempApks() {
        // Only cacheDir files ending in ".apk.tmp" are removed; listFiles may return null, hence
        // the safe call below.
        val tmpFiles = cacheDir.listFiles { f -> f.name.endsWith(".apk.tmp") }
        tmpFiles?.forEach { file ->
            file.delete()
            Log.d(TAG, "Deleted temp APK: ${file.name}")
        }
    }

    companion object {
        private const val TAG = "InstallConfirmActivity"
    }
}
