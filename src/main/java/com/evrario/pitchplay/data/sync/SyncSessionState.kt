package com.evrario.pitchplay.data.sync

/**
 * Single source of truth for everything the Sync landing page can show.
 *
 * ## Role model
 *
 * Sync is **role-asymmetric**: a session has two roles, the **initiator**
 * (this device picked a peer) and the **responder** (this device waits to be
 * picked). Each side has its own set of states below.
 */
sealed class SyncSessionState {

    // ── Shared / passive ────────────────────────────────────────────────────

    object Idle : SyncSessionState()

    /** The currently known list of discovered devices. */
    data class Available(val devices: List<DiscoveredDevice>) : SyncSessionState()

    // ── Initiator side (this device picked a peer) ──────────────────────────

    /** User picked a peer; connection not yet established. */
    data class InitiatorConnecting(val peerName: String) : SyncSessionState()

    /** Connected; comparing libraries with the peer. */
    object InitiatorComparing : SyncSessionState()

    /** Versions exchanged; peer is on a different build. */
    data class InitiatorVersionCheck(
        val peerName: String,
        val peerVersionCode: Int,
        val peerVersionName: String,
        val upgradeAvailable: Boolean,
        val iAmNewer: Boolean = true,
    ) : SyncSessionState()

    /** Diff received; counts shown to the user before transferring. */
    data class InitiatorDiffSummary(
        val newOnLocal: Int,
        val newOnPeer: Int,
        val audioGaps: Int,
        val conflicts: Int,
    ) : SyncSessionState()

    /** Linked mode: the user picks per song where the media goes. */
    data class LinkedMediaConsent(
        val peerName: String,
        val choices: List<LanMediaChoice>,
    ) : SyncSessionState()

    /** Commit under way. */
    object InitiatorCommitting : SyncSessionState()

    /** Conflicts found; user resolving them. */
    data class InitiatorResolvingConflicts(
        val conflicts: List<SongConflict>,
    ) : SyncSessionState()

    /**
     * Transfer in progress.
     *  - [currentItemProgressPct]: -1 when no per-item progress is known,
     *    otherwise 0..100.
     *  - [direction]: empty until a direction is known.
     */
    data class InitiatorTransferring(
        val currentItem: String,
        val doneCount: Int,
        val totalCount: Int,
        val currentItemProgressPct: Int = -1,
        val direction: String = "",
    ) : SyncSessionState()

    /** Initiator finished; [summary] describes the outcome. */
    data class InitiatorDone(val summary: String) : SyncSessionState()

    // ── Responder side (this device waiting on incoming pairs) ──────────────

    /** Ready to receive; no incoming connection yet. */
    object ResponderWaiting : SyncSessionState()

    /** An initiator asked to sync; awaiting accept or decline. */
    data class ResponderApprovalPending(
        val initiatorName: String,
        val countdown: Int,
    ) : SyncSessionState()

    /** Approved; sync with the initiator in progress. */
    data class ResponderSyncing(
        val initiatorName: String,
        val progressPct: Int = -1,
        val statusLine: String = "",
    ) : SyncSessionState()

    /** Responder finished; [summary] describes the outcome. */
    data class ResponderDone(val summary: String) : SyncSessionState()

    // ── Install-permission gate ─────────────────────────────────────────────

    /** Installing an APK needs the install-unknown-apps permission, not yet granted. */
    object NeedsInstallPermission : SyncSessionState()

    /** APK install handed to the system installer; waiting for the user to return. */
    object ApkInstallPending : SyncSessionState()

    /** The peer requires a legacy share before syncing can continue. */
    data class LegacyShareRequired(val peerName: String) : SyncSessionState()

    /** APK transfer in progress, [progressPct] 0..100. */
    data class ApkTransferring(val progressPct: Int) : SyncSessionState()

    /** Failure with a message the UI can show. */
    data class Error(val message: String) : SyncSessionState()
}
