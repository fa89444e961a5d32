/*
 * Reviews a downloaded release, asks for the install-from-unknown-sources permission if needed,
 * streams the APK into a PackageInstaller session, and commits it with a PendingIntent that
 * reopens this same activity. The installer's status comes back through onCreate or onNewIntent
 * and goes to handleStatus. handleStatus either launches the system confirmation, clears the ready
 * release on success, or reports a failure. Both entry paths wait for awaitCacheReady before
 * reading the repository.
 */
package com.evrario.pitchplay.data.update

import android.app.AlertDialog
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.evrario.pitchplay.PitchPlayApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateInstallActivity : ComponentActivity() {
    /**
     * Set once an install starts and not reset in this activity, so later Install taps on the same
     * instance do nothing.
     */
    private var installing = false

    private val repo: AppUpdateRepository get() = (application as PitchPlayApp).appUpdateRepository
    /**
     * Whatever the confirmation screen returns, a hint is reported and the activity finishes. The
     * real outcome arrives later as a status intent.
     */
    private val confirm = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        repo.reportFailure("Check installation status; retry from Settings if cancelled")
        finish()
    }
    private val permission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Returning from the unknown-sources settings screen re-checks the permission. If it was
        // granted, the review dialog reopens; otherwise the activity closes.
        if (packageManager.canRequestPackageInstalls()) review() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            repo.awaitCacheReady()
            // A launch carrying a status extra is an installer callback and skips the review
            // dialog. A plain launch shows the dialog.
            if (!handleStatus(intent)) review()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest status intent rather than the original launch
        // intent.
        setIntent(intent)
        lifecycleScope.launch {
            repo.awaitCacheReady()
            handleStatus(intent)
        }
    }

    private fun review() {
        // With no ready release there is nothing to review, so the activity closes at once.
        val release = repo.ready.value ?: return finish()
        AlertDialog.Builder(this)
            .setTitle("Install PitchPlay ${release.versionName}?")
            .setMessage(
                buildString {
                    if (release.dataImpact) append("This update changes stored data. ")
                    append("Before upgrading, make a JSON backup in PitchPlay Settings.\n\n")
                    append(release.notes)
                },
            )
            .setNegativeButton("Later") { _, _ -> finish() }
            .setPositiveButton("Install") { _, _ ->
                if (!packageManager.canRequestPackageInstalls()) {
                    permission.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                } else {
                    install(release)
                }
            }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun install(release: UpdateRelease) {
        if (installing) return
        installing = true
        lifecycleScope.launch {
            var sessionId: Int? = null
            try {
                withContext(Dispatchers.IO) {
                    // The download and check run again on the IO dispatcher. The ready release
                    // must still equal the one the user approved, or require throws and the catch
                    // below reports the message.
                    repo.checkAndDownload()
                    require(repo.ready.value == release) {
                        "Release changed or was withdrawn; review updates again"
                    }
                    repo.withReadyApk(release) { file ->
                        val params = PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                        ).apply { setAppPackageName(packageName) }
                        // Kept outside withContext so the catch block can abandon a session
                        // created before an error.
                        sessionId = packageManager.packageInstaller.createSession(params)
                        packageManager.packageInstaller.openSession(sessionId!!).use { session ->
                            session.openWrite("base.apk", 0, file.length()).use { output ->
                                file.inputStream().use { it.copyTo(output) }
                                // Flushes the written APK bytes to disk before the session is
                                // committed.
                                session.fsync(output)
                            }
                            // Allow the installer's status intent to bring this activity back to the foreground
                            val options = ActivityOptions.makeBasic()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                // From Android 14, the creator must opt in to background activity
                                // starts for the status intent to bring this activity forward.
                                options.setPendingIntentCreatorBackgroundActivityStartMode(
                                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                                )
                            }
                            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // From Android 12 the PendingIntent must be mutable so the
                                    // installer can add EXTRA_STATUS and related extras to it.
                                    PendingIntent.FLAG_MUTABLE
                                } else 0)
                            // The session id is also the request code, so each session gets its
                            // own PendingIntent rather than replacing another one.
                            session.commit(
                                PendingIntent.getActivity(
                                    this@UpdateInstallActivity,
                                    sessionId!!,
                                    Intent(this@UpdateInstallActivity, UpdateInstallActivity::class.java)
                                        .setAction("com.evrario.pitchplay.UPDATE_RESULT"),
                                    flags,
                                    options.toBundle(),
                                ).intentSender,
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors from abandonSession are swallowed so the original exception is still
                // handled.
                sessionId?.let {
                    runCatching {
                        packageManager.packageInstaller.abandonSession(it)
                    }
                }
                // Cancellation is rethrown after the cleanup so it propagates instead of being
                // reported as an install failure.
                if (e is CancellationException) throw e
                repo.reportFailure(e.message ?: "Could not start installation")
                Toast.makeText(this@UpdateInstallActivity, e.message ?: "Installation failed", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    // Handles a PackageInstaller status callback; returns false when the intent carries none
    private fun handleStatus(intent: Intent): Boolean {
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return false
        // Defaults to STATUS_FAILURE, although hasExtra has already confirmed the extra is
        // present.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // PENDING_USER_ACTION carries the system confirmation intent in EXTRA_INTENT.
                // Launching it through confirm lets the user approve the install.
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { confirm.launch(it) }
                    ?: run {
                        repo.reportFailure("Installer confirmation missing")
                        finish()
                    }
            }
            // On success the ready release is cleared so it is not offered again.
            PackageInstaller.STATUS_SUCCESS -> { repo.clearReady(); finish() }
            else -> {
                repo.reportFailure("Installation cancelled or failed; update retained for retry")
                finish()
            }
        }
        // Returning true tells onCreate not to open the review dialog.
        return true
    }
}
