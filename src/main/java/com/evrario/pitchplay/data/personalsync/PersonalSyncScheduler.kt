/*
 * Stores the personal sync policy (automatic, metered allowed, blocked reason) in shared
 * preferences, mirrors it in a StateFlow, and turns it into WorkManager jobs that run
 * PersonalSyncWorker. There are two unique jobs: one periodic job every 15 minutes and one
 * one-time job. start() must run first. It hands this scheduler to the repository, watches the
 * cloud_sync_outbox table and schedules the jobs. Outbox changes and foreground events both go
 * through enqueue(), which queues work only while automatic sync is on and nothing is blocked. The
 * worker calls canRun() to check the policy and network again.
 */
package com.evrario.pitchplay.data.personalsync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.room.InvalidationTracker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.work.TransferWorkPolicy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersonalSyncScheduler(
    private val context: Context,
    private val db: PitchPlayDatabase,
    private val repository: PersonalSyncRepository,
    private val networkCheck: (() -> Boolean)? = null,
    private val workDelaySeconds: Long = 0
) {
    /**
     * A null blockedReason means sync is not blocked; the value "auth" is cleared by
     * onForeground() once the account is signed in.
     */
    data class Policy(
        val automatic: Boolean = true,
        val allowMetered: Boolean = true,
        val blockedReason: String? = null
    )

    private val prefs = context.getSharedPreferences("personal-sync-policy", Context.MODE_PRIVATE)
    /**
     * Every write re-reads the preferences into this flow, so the flow always matches what is
     * stored.
     */
    private val mutablePolicy = MutableStateFlow(read())
    val policy: StateFlow<Policy> = mutablePolicy.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val workPolicyMutex = Mutex()
    /**
     * Makes start() do its work only on the first call, so the observer is not registered twice.
     */
    private var started = false
    /**
     * Holds the elapsedRealtime millis of the last accepted foreground event; 0 means none yet.
     */
    private var lastForeground = 0L
    private var debounce: Job? = null

    private fun read() = Policy(
        automatic = prefs.getBoolean("automatic", true),
        allowMetered = prefs.getBoolean("metered", true),
        blockedReason = prefs.getString("blocked", null)
    )

    fun start() {
        if (started) return
        started = true
        repository.scheduling = this
        db.invalidationTracker.addObserver(object :
            InvalidationTracker.Observer("cloud_sync_outbox") {
            override fun onInvalidated(tables: Set<String>) {
                // Debounce outbox changes before queueing an upload.
                debounce?.cancel()
                // Each invalidation cancels the pending job, so a burst of edits causes one
                // enqueue 30 s after the last edit; edits at 0 s and 20 s enqueue at about 50 s.
                debounce = scope.launch {
                    delay(30_000)
                    if (repository.hasAutomaticWork()) enqueue()
                }
            }
        })
        schedule()
    }

    /**
     * The defaults are the current values, so a caller can change one flag and keep the other.
     */
    fun configure(
        automatic: Boolean = policy.value.automatic,
        allowMetered: Boolean = policy.value.allowMetered
    ) {
        prefs.edit().putBoolean("automatic", automatic).putBoolean("metered", allowMetered)
            .apply()
        mutablePolicy.value = read()
        schedule()
        // Turning automatic sync on also tries an immediate run, subject to the 30-second
        // foreground throttle.
        if (automatic) onForeground()
    }

    /**
     * Nothing is rescheduled here; enqueue() and canRun() read blockedReason on each call.
     */
    fun block(reason: String?) {
        prefs.edit().putString("blocked", reason).apply()
        mutablePolicy.value = read()
    }

    fun onForeground() {
        val now = SystemClock.elapsedRealtime()
        // Calls within 30 s of the last accepted one are dropped: at 10 000 ms and 25 000 ms, the
        // second call returns here.
        if (lastForeground != 0L && now - lastForeground < 30_000) return
        lastForeground = now
        scope.launch {
            if (policy.value.blockedReason == "auth" &&
                repository.accountStatus() == CloudAccountRepository.Status.SIGNED_IN
            ) block(null)
            if (repository.hasEnrollment()) enqueue()
        }
    }

    fun networkAllowed(): Boolean {
        // An injected check replaces the system network query entirely.
        networkCheck?.let { return it() }
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities =
            manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return false
        // A metered network passes only when allowMetered is set.
        return policy.value.allowMetered || !manager.isActiveNetworkMetered
    }

    fun canRun(): Boolean =
        PersonalSyncRunPolicy.permits(
            policy.value.automatic,
            policy.value.blockedReason,
            networkAllowed()
        )

    /**
     * Metered networks are excluded from the job constraints unless allowMetered is set.
     */
    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(
            if (policy.value.allowMetered) NetworkType.CONNECTED else NetworkType.UNMETERED
        ).build()

    private fun schedule() {
        val manager = WorkManager.getInstance(context)
        // The mutex stops overlapping schedule() calls from interleaving their reapply steps. The
        // factory lambda builds a fresh request with the current constraints.
        scope.launch {
            workPolicyMutex.withLock {
                if (policy.value.automatic) {
                    TransferWorkPolicy.reapply(
                        manager,
                        IMMEDIATE,
                        policy.value.allowMetered
                    ) { immediateRequest() }
                }
            }
        }
        // These cancels run at once, possibly before the launched coroutine, which skips
        // reapplying when automatic sync is off.
        if (!policy.value.automatic) {
            manager.cancelUniqueWork(PERIODIC)
            manager.cancelUniqueWork(IMMEDIATE)
            return
        }
        // UPDATE keeps an existing periodic job and updates its specification with the current
        // constraints and delay.
        manager.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<PersonalSyncWorker>(15, TimeUnit.MINUTES)
                .setInitialDelay(workDelaySeconds, TimeUnit.SECONDS)
                .setConstraints(constraints())
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS
                )
                .build()
        )
    }

    private fun enqueue() {
        // KEEP drops the new request while an immediate job with this name is still pending or
        // running.
        if (policy.value.automatic && policy.value.blockedReason == null) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.KEEP,
                immediateRequest()
            )
        }
    }

    /**
     * Used by both enqueue() and the reapply step, so both build the same delay, constraints and
     * 30-second exponential backoff.
     */
    private fun immediateRequest(): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<PersonalSyncWorker>()
            .setInitialDelay(workDelaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints())
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS
            )
            .build()

    companion object {
        // These unique work names tie each enqueue, update and cancel call to the same two jobs.
        const val PERIODIC = "pitchplay-personal-periodic"
        const val IMMEDIATE = "pitchplay-personal-edits"
    }
}
