package com.evrario.pitchplay.data.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat

/**
 * Broadcast receiver for the result of an APK install session. On
 * PENDING_USER_ACTION it launches the install confirmation dialog; on any other
 * status it deletes leftover temporary APK files from the cache dir.
 */
class ApkInstallReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // A missing status reads as failure, which falls through to temp file cleanup.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
    Log.i(TAG, "APK install status=$status msg=$message")

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      val confirmIntent =
        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
      if (confirmIntent == null) {
        Log.e(TAG, "PENDING_USER_ACTION with no confirmation intent")
        return
      }
      // A receiver context has no activity task, so the confirmation activity must start in a new
      // task.
      confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // runCatching keeps a failed launch from crashing the receiver.
      runCatching { context.startActivity(confirmIntent) }
        .onFailure { Log.e(TAG, "Failed to launch install confirmation", it) }
      // Returning here keeps the temp APK files, since the install is still waiting on the user.
      return
    }

    // Any other status: delete leftover .apk.tmp files in our cache dir.
    context.cacheDir.listFiles { f -> f.name.endsWith(".apk.tmp") }?.forEach { f ->
      f.delete()
      Log.d(TAG, "Deleted temp APK: ${f.name}")
    }
  }

  companion object {
    private const val TAG = "ApkInstallReceiver"
  }
}
