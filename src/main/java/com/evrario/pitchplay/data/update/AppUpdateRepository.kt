/*
 * Keeps at most one verified update APK in app storage, checks a release feed, downloads and
 * verifies newer builds, and publishes status and readiness as StateFlows. Checks start from
 * WorkManager jobs (a 12-hour periodic job plus one-time jobs through UpdateWorkQueue) or from
 * foreground visits. checkAndDownload and withReadyApk wait for the startup restore job and then
 * run under one shared mutex. The automatic and metered preferences are stored in shared
 * preferences, mirrored in flows, and checked again before each connection and each read chunk, so
 * changing them can stop a running transfer. A download becomes ready only after verifyApk passes,
 * the APK is renamed into place and the feed body is written as the manifest.
 */
package com.evrario.pitchplay.data.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppUpdateRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    /**
     * noBackupFilesDir keeps the staged APK out of Android auto backup; mkdirs runs once, when the
     * repository is constructed.
     */
    private val directory = File(context.noBackupFilesDir, "app-updates").apply { mkdirs() }
    private val manifest = File(directory, "ready.json")
    val apk: File = File(directory, "ready.apk")
    /**
     * Guards the ready APK, the manifest and mutableReady, so a download, the startup restore and
     * an install never overlap.
     */
    private val mutex = Mutex()
    private val workPolicyMutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the restore job or later schedule
     * calls.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val oneTimeWork by lazy { UpdateWorkQueue(WorkManager.getInstance(context)) }
    private val mutableStatus = MutableStateFlow("Check for a PitchPlay update")
    val status: StateFlow<String> = mutableStatus.asStateFlow()
    private val readyState = UpdateReadyState()
    /**
     * Shares the flow held by readyState, so publish and direct assignments here change the same
     * value.
     */
    private val mutableReady = readyState.release
    val ready = mutableReady.asStateFlow()
    /**
     * Metered downloads are off and automatic checks are on until the user changes them.
     */
    private val mutableMetered = MutableStateFlow(prefs.getBoolean("metered", false))
    val metered: StateFlow<Boolean> = mutableMetered.asStateFlow()
    private val mutableAutomatic = MutableStateFlow(prefs.getBoolean("automatic", true))
    val automatic: StateFlow<Boolean> = mutableAutomatic.asStateFlow()
    /**
     * Persists the choice before updating the flow, then reschedules so the periodic job matches
     * it.
     */
    fun setAutomatic(enabled: Boolean) {
        prefs.edit().putBoolean("automatic", enabled).apply()
        mutableAutomatic.value = enabled
        schedule()
    }
    fun onForeground() {
        val now = System.currentTimeMillis()
        // Throttles foreground checks to one per hour. For example, with the last check at 10:00,
        // a visit at 10:45 is skipped and one at 11:00 queues a check. The stored default of 0
        // lets the first visit check.
        if (mutableAutomatic.value &&
            now - prefs.getLong("lastForegroundCheck", 0L) >= TimeUnit.HOURS.toMillis(1L)
        ) {
            // The time is saved before queueing, so a failed check still waits a full hour.
            prefs.edit().putLong("lastForegroundCheck", now).apply()
            checkNow(automaticCheck = true)
        }
    }
    // Restores a previously verified download, if any, when the repository is created.
    private val cacheStartup: Job = updateScope.launch { mutex.withLock {
        // Passing verifyApk lets the restore re-check the cached APK before it is offered again.
        val release = UpdateCache.restore(directory, 202609040L, ::verifyApk)
        mutableReady.value = release
        mutableStatus.value = release?.let { "Update ${it.versionName} ready to install" }
            ?: "Check for a PitchPlay update"
        // With nothing restored, any ready notification left from earlier is cancelled.
        if (release == null) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(UPDATE_NOTIFICATION)
        }
    } }
    suspend fun awaitCacheReady() {
        cacheStartup.join()
    }
    fun setMetered(allow: Boolean) {
        prefs.edit().putBoolean("metered", allow).apply()
        mutableMetered.value = allow
        schedule()
    }
    fun schedule() {
        // Runs asynchronously, so the one-time policy may be applied after the periodic job below;
        // the lock keeps overlapping calls in order.
        updateScope.launch { workPolicyMutex.withLock {
            oneTimeWork.reapplyMeteredPolicy(mutableMetered.value, mutableAutomatic.value)
        } }
        if (!mutableAutomatic.value) {
            WorkManager.getInstance(context).cancelUniqueWork("pitchplay-apk-periodic")
            WorkManager.getInstance(context).cancelUniqueWork("pitchplay-apk-foreground")
            return
        }
        // A periodic job with metered downloads allowed runs on any connection; otherwise it waits
        // for an unmetered one.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (mutableMetered.value) NetworkType.CONNECTED else NetworkType.UNMETERED,
            ).build()
        // The UPDATE policy changes the existing periodic job in place instead of adding a second
        // one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pitchplay-apk-periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AppUpdateWorker>(12, TimeUnit.HOURS)
                .setInputData(workDataOf(AUTOMATIC_CHECK to true))
                .setConstraints(constraints)
                .build(),
        )
    }
    fun checkNow(automaticCheck: Boolean = false) {
        mutableStatus.value = if (mutableMetered.value) {
            "Update check queued"
        } else {
            "Update check queued; waiting for an unmetered connection if needed"
        }
        // Only queues work; the actual check happens later in checkAndDownload.
        oneTimeWork.enqueue(automaticCheck, mutableMetered.value)
    }

    private fun requireTransferAllowed() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Compares the user's metered setting with the live metered state of the active network.
        UpdateDownload.requireTransferAllowed(mutableMetered.value, manager.isActiveNetworkMetered)
    }

    /**
     * Follows redirects by hand so every hop passes checkTransfer and UpdateRelease.https before
     * it is opened.
     */
    private fun connection(startAddress: String, checkTransfer: () -> Unit): HttpURLConnection {
        var address = startAddress
        // Allows six requests: five redirects can be followed, and a sixth redirect ends in "Too
        // many redirects".
        repeat(6) {
            checkTransfer()
            UpdateRelease.https(address)
            val connection = (URL(address).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "PitchPlay-Android/2026-9-40")
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 30_000
            }
            val code = connection.responseCode
            if (code in listOf(301, 302, 303, 307, 308)) {
                // Resolves Location against the current address, so a relative target such as
                // "/b.apk" keeps the scheme and host.
                address = URL(URL(address), connection.getHeaderField("Location") ?: error("Missing redirect target")).toString()
                connection.disconnect()
                return@repeat
            }
            if (code == 200) return connection
            connection.disconnect()
            error("Update server returned HTTP $code")
        }
        throw IllegalStateException("Too many redirects")
    }

    private fun checkTransfer(automaticCheck: Boolean) {
        requireTransferAllowed()
        // Turning automatic checks off stops automatic transfers at their next step, while manual
        // checks carry on.
        require(!automaticCheck || mutableAutomatic.value) { "Automatic update checks are off" }
    }

    suspend fun checkAndDownload(automaticCheck: Boolean = false) {
        // Waits for the startup restore, so the ready state compared below is never a value the
        // restore is about to replace.
        cacheStartup.join()
        mutex.withLock { withContext(Dispatchers.IO) {
            checkTransfer(automaticCheck)
            mutableStatus.value = "Checking for an update…"
            val feed = connection(FEED) { checkTransfer(automaticCheck) }
            val body = try {
                feed.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Cancelling the worker's coroutine throws here between chunks instead of
                        // reading the feed to the end.
                        coroutineContext.ensureActive()
                        checkTransfer(automaticCheck)
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The size is checked before writing. For example, 260,000 buffered bytes
                        // plus an 8,192-byte read makes 268,192, which is more than 262,144 and
                        // fails.
                        require(output.size() + read <= 256 * 1024) { "Update feed too large" }
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8")
                }
            } finally {
                feed.disconnect()
            }
            // A null parse result means no newer release, so any staged APK is dropped.
            val release = UpdateRelease.parse(body, 202609040L) ?: run {
                clearReady()
                mutableStatus.value = "No newer update is available"
                return@withContext
            }
            require("arm64-v8a" in Build.SUPPORTED_ABIS) { "This beta update requires an arm64 device" }
            // If the same release is already staged and still verifies, nothing is downloaded; a
            // failed verification discards it and downloads again.
            if (mutableReady.value == release && apk.isFile) runCatching { verifyApk(release) }.onSuccess {
                mutableStatus.value = "Update ${release.versionName} ready to install"
                return@withContext
            }.onFailure { clearReady() }
            val part = File(directory, "download.part")
            // Removes leftovers from an interrupted run before requireSpace measures the free
            // space.
            part.delete()
            UpdateDownload.requireSpace(
                directory.usableSpace,
                release.bytes,
                INSTALL_RESERVE,
                true,
            )
            mutableStatus.value = "Downloading update ${release.versionName}…"
            val download = connection(release.apkUrl) { checkTransfer(automaticCheck) }
            try {
                download.inputStream.use { input ->
                    UpdateDownload.receive(input, part, release) {
                        coroutineContext.ensureActive()
                        checkTransfer(automaticCheck)
                    }
                }
                verifyApk(release, part)
                // Clears readiness and the manifest before replacing the APK, so no manifest is
                // left describing a file that is being swapped.
                mutableReady.value = null
                manifest.delete()
                check(part.renameTo(apk)) { "Cannot store verified update" }
                val staged = File(directory, "ready.json.part")
                staged.outputStream().use { stream ->
                    stream.write(body.toByteArray())
                    // Flushes the manifest to disk before the rename makes it visible.
                    stream.fd.sync()
                }
                check(staged.renameTo(manifest)) { "Check failed." }
                mutableStatus.value = "Update ${release.versionName} ready to install"
                // The notification is raised through readyState.publish once the release is
                // announced.
                readyState.publish(release) { notifyReady(release) }
            } finally {
                download.disconnect()
                // After a successful rename the part file no longer exists; on failure this
                // removes the partial download.
                part.delete()
            }
        } }
    }

    /**
     * Verifies again and runs the action while holding the lock, so the APK cannot be replaced
     * between the check and its use.
     */
    suspend fun withReadyApk(release: UpdateRelease, action: (File) -> Unit) {
        cacheStartup.join()
        mutex.withLock { withContext(Dispatchers.IO) {
            // The caller must pass the release that is currently ready; if a newer one was staged
            // meanwhile, this fails.
            require(mutableReady.value == release) { "Update changed; review it again" }
            verifyApk(release)
            UpdateDownload.requireSpace(directory.usableSpace, release.bytes, INSTALL_RESERVE, false)
            action(apk)
        } }
    }

    /**
     * Checks the file with UpdateDownload.verify first, then reads the archive's package name,
     * version and signer.
     */
    fun verifyApk(release: UpdateRelease, file: File = apk) {
        UpdateDownload.verify(file, release)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("Invalid APK")
        @Suppress("DEPRECATION")
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        // The version must match the feed exactly and be above 202609040, so an older or equal
        // build is rejected.
        require(info.packageName == "com.evrario.pitchplay" && version == release.versionCode && version > 202609040L) { "Wrong package or version" }
        @Suppress("DEPRECATION")
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
        // Exactly one signer is accepted, so an APK with several signers fails even if one of them
        // matches.
        require(signers != null && signers.size == 1) { "Unexpected APK signers" }
        // SHA-256 fingerprint of the expected release signing certificate
        require(
            MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()).joinToString("") { "%02X".format(it) } ==
                "1C392FAC645E5D3BD66D8F2334F0365E1B10E1994D1D542159810E856DA3A396",
        ) { "Update signer mismatch" }
    }
    fun reportFailure(message: String) {
        mutableStatus.value = message
    }
    /**
     * Does not take the mutex itself; checkAndDownload calls it while already holding the lock.
     */
    fun clearReady() {
        mutableReady.value = null
        manifest.delete()
        apk.delete()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(UPDATE_NOTIFICATION)
    }
    private fun notifyReady(release: UpdateRelease) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not add a second one, so calling this for
        // every release is fine.
        manager.createNotificationChannel(
            NotificationChannel("app-updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Uses the notification id as the request code; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for every release.
        val intent = PendingIntent.getActivity(
            context, UPDATE_NOTIFICATION, Intent(context, UpdateInstallActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        manager.notify(
            UPDATE_NOTIFICATION,
            NotificationCompat.Builder(context, "app-updates")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("PitchPlay ${release.versionName} is ready")
                .setContentText("Tap to review and install")
                .setContentIntent(intent).setAutoCancel(true).build(),
        )
    }
    companion object {
        const val FEED = "https://sync.pitchplay.example/updates/beta.json"
        const val UPDATE_NOTIFICATION = 702
        /**
         * 128 MiB (134,217,728 bytes), passed to every requireSpace call.
         */
        const val INSTALL_RESERVE = 128L * 1024L * 1024L
        /**
         * Input-data key that marks periodic worker runs as automatic checks.
         */
        const val AUTOMATIC_CHECK = "automaticCheck"
    }
}
