/*
 * Acts as the process-wide container for the app's objects and starts its background work. The
 * database, repositories and schedulers are built lazily on first access and wired to one another,
 * so declaration order does not matter. `onCreate` runs the startup sequence on a shared IO scope:
 * preferences, update scheduling, the device collection, then sync schedulers and cloud media.
 * Each activity start fires foreground hooks. Library recovery and YoutubeDL/FFmpeg setup also
 * launch from here, and the setup records its progress in three public atomic flags.
 */
package com.evrario.pitchplay

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.work.WorkManager
import com.evrario.pitchplay.data.backup.BackupManager
import com.evrario.pitchplay.data.backup.LibrarySurvival
import com.evrario.pitchplay.data.cloud.AndroidCloudCredentialStore
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.cloudmedia.CloudMediaRepository
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.devicecollection.DeviceCollectionRepository
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository
import com.evrario.pitchplay.data.groupcatalog.GroupCatalogScheduler
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.evrario.pitchplay.data.personalsync.PersonalSyncScheduler
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.SongRepository
import com.evrario.pitchplay.data.sync.SyncRepository
import com.evrario.pitchplay.data.update.AppUpdateRepository
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PitchPlayApp : Application() {

    /**
     * SupervisorJob keeps one failing launched coroutine from cancelling the scope or its sibling
     * startup tasks; Dispatchers.IO keeps this disk and network work off the main thread.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val database: PitchPlayDatabase by lazy {
        PitchPlayDatabase.get(this)
    }

    /**
     * The owner lambda reads the bound user id on each call rather than once, so it follows
     * account changes. It also defers building cloudAccountRepository until the lambda first runs.
     */
    val deviceCollectionRepository: DeviceCollectionRepository by lazy {
        DeviceCollectionRepository(
            db = database,
            owner = {
                cloudAccountRepository.state.value.boundUserId
            }
        )
    }

    /**
     * The bound reference `deviceCollectionRepository::localSongCreated` is evaluated here, so
     * building songRepository also builds the device collection repository and the database.
     */
    val songRepository: SongRepository by lazy {
        SongRepository(
            database.songDao(),
            database.tagDao(),
            database.jumpPointDao(),
            database,
            onLocalSongCreated = deviceCollectionRepository::localSongCreated,
        )
    }

    val syncRepository: SyncRepository by lazy {
        SyncRepository(this, songRepository, database.syncDeviceDao())
    }

    val cloudAccountRepository: CloudAccountRepository by lazy {
        CloudAccountRepository(AndroidCloudCredentialStore(this))
    }

    /**
     * personalSyncRepository is declared further down; the lazy delegate resolves it at first
     * access, so the forward reference works.
     */
    val cloudMediaRepository: CloudMediaRepository by lazy {
        CloudMediaRepository(
            context = this,
            db = database,
            accountRepository = cloudAccountRepository,
            personalSyncRepository = personalSyncRepository,
        )
    }

    val groupCatalogRepository: GroupCatalogRepository by lazy {
        GroupCatalogRepository(
            context = this,
            db = database,
            accountRepository = cloudAccountRepository,
            personalSyncRepository = personalSyncRepository,
        )
    }

    val personalSyncRepository: PersonalSyncRepository by lazy {
        PersonalSyncRepository(
            db = database,
            accounts = cloudAccountRepository,
        )
    }

    val personalSyncScheduler: PersonalSyncScheduler by lazy {
        PersonalSyncScheduler(
            context = this,
            db = database,
            repository = personalSyncRepository,
        )
    }

    /**
     * Building this scheduler also builds personalSyncScheduler, groupCatalogRepository and their
     * shared account and database dependencies.
     */
    val groupCatalogScheduler: GroupCatalogScheduler by lazy {
        GroupCatalogScheduler(
            context = this,
            db = database,
            repository = groupCatalogRepository,
            personalSyncScheduler = personalSyncScheduler,
        )
    }

    val appUpdateRepository: AppUpdateRepository by lazy {
        AppUpdateRepository(this)
    }

    /**
     * Set true once YoutubeDL/FFmpeg.init() runs successfully.
     */
    val ytdlInitialized: AtomicBoolean = AtomicBoolean(false)

    /**
     * Set true once the startup attempt to update yt-dlp has completed
     * (success OR failure).
     */
    val ytdlUpdateAttempted: AtomicBoolean = AtomicBoolean(false)

    /** True only when the startup yt-dlp update succeeded. */
    val ytdlUpdateSucceeded: AtomicBoolean = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        // Runs before every other startup step, all of which may touch objects that read
        // preferences.
        AppPreferences.init(this)
        appUpdateRepository.schedule()
        // The account state is passed so the collection can react to owner changes; its current
        // value is also what the owner lambda above reads.
        deviceCollectionRepository.start(
            scope = applicationScope,
            ownerChanges = cloudAccountRepository.state,
        )
        // Inside one coroutine these steps run in order, so the device collection is initialized
        // before either scheduler or cloud media starts.
        applicationScope.launch {
            deviceCollectionRepository.initialize()
            personalSyncScheduler.start()
            groupCatalogScheduler.start()
            cloudMediaRepository.start()
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Fires on every activity start, including moves between activities. The foreground
            // hooks and `initialize` may therefore run many times, and each start launches its own
            // coroutine, so these runs can overlap.
            override fun onActivityStarted(activity: Activity) {
                appUpdateRepository.onForeground()
                applicationScope.launch {
                    deviceCollectionRepository.initialize()
                    personalSyncScheduler.onForeground()
                    groupCatalogScheduler.onForeground()
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // Recover the library from a backup when it is missing.
        recoverLibraryIfMissing()
        // Init YoutubeDL/FFmpeg on a background thread.
        initYoutubeDl()
    }

    private fun recoverLibraryIfMissing() {
        // Runs concurrently with the startup coroutine above, with no ordering between library
        // recovery and device collection setup; songRepository and WorkManager are first touched
        // on the IO thread.
        applicationScope.launch {
            val backupManager = BackupManager(this@PitchPlayApp, songRepository, WorkManager.getInstance(this@PitchPlayApp))
            LibrarySurvival(this@PitchPlayApp, songRepository, backupManager).onAppStart()
        }
    }

    private fun initYoutubeDl() {
        applicationScope.launch {
            try {
                // If this throws, FFmpeg init is skipped and `ytdlInitialized` stays false.
                // Catching Throwable also covers Errors raised while loading the libraries.
                YoutubeDL.getInstance().init(this@PitchPlayApp)
                FFmpeg.getInstance().init(this@PitchPlayApp)
                ytdlInitialized.set(true)
                Log.i(TAG, "YoutubeDL + FFmpeg initialized")
            } catch (t: Throwable) {
                Log.e(TAG, "YoutubeDL/FFmpeg init failed", t)
                // Leaving early skips the update, so `ytdlUpdateAttempted` stays false when init
                // fails.
                return@launch
            }
            // Update yt-dlp once at launch; a failed update leaves the initialized state as it is.
            try {
                YoutubeDL.getInstance().updateYoutubeDL(this@PitchPlayApp)
                // This is set before the finally block sets `ytdlUpdateAttempted`. A reader that
                // sees the attempt flag as true therefore also sees the final success value.
                ytdlUpdateSucceeded.set(true)
                Log.i(TAG, "yt-dlp updated to latest")
            } catch (t: Throwable) {
                Log.w(TAG, "yt-dlp update failed at startup (worker will retry): ${t.message}")
            } finally {
                ytdlUpdateAttempted.set(true)
            }
        }
    }

    companion object {
        private const val TAG = "PitchPlayApp"
    }
}
