/*
 * Connects the personal sync screen's Compose state holders to the sync repository and scheduler.
 * Readers return a holder's current value. Change handlers build a new set or map from that value
 * and pass it to a writer, so each edit replaces the held value instead of mutating it. Click
 * handlers return at once and launch the repository's work in the caller's CoroutineScope, so
 * cancelling that scope cancels the work. The composables render button and row labels.
 */
package com.evrario.pitchplay.ui.personalsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.personalsync.PersonalSyncLegacy
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.evrario.pitchplay.data.personalsync.PersonalSyncScheduler
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers of the personal sync screen, and the click, launch and content
// lambdas that the screen builds from them.

internal fun readRestoreSelection(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readReviewSelections(
    state: MutableState<Map<String, PersonalSyncRepository.ReviewSelection>>,
): Map<String, PersonalSyncRepository.ReviewSelection> = state.value

internal fun readOrderDraft(
    state: MutableState<PersonalSyncRepository.OrderSelection>,
): PersonalSyncRepository.OrderSelection = state.value

internal fun readSelectedSongIds(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readDecisions(
    state: MutableState<Map<String, PersonalSyncRepository.ReviewMode>>,
): Map<String, PersonalSyncRepository.ReviewMode> = state.value

internal fun readRestorePayloads(state: MutableState<Map<String, String>>): Map<String, String> = state.value

internal fun readRenames(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun readMigrationConfirmed(state: MutableState<Boolean>): Boolean = state.value

/**
 * Only onMigrationConfirmedChanged calls this, so the confirmation flag changes in one place.
 */
private fun writeMigrationConfirmed(state: MutableState<Boolean>, confirmed: Boolean) {
    state.value = confirmed
}

// Changes only the first scheduler setting; the second keeps its default.
internal fun onFirstScheduleSettingChanged(scheduler: PersonalSyncScheduler, enabled: Boolean) {
    scheduler.configure(enabled)
}

// Changes only the second scheduler setting; the first keeps its default.
internal fun onSecondScheduleSettingChanged(scheduler: PersonalSyncScheduler, enabled: Boolean) {
    scheduler.configure(unmeteredOnly = enabled)
}

/**
 * The backup runs in the given scope, so it stops if that scope is cancelled.
 */
internal fun onBackUpNowClicked(scope: CoroutineScope, repository: PersonalSyncRepository) {
    scope.launch { repository.backUpNow() }
}

internal fun onSyncNowClicked(scope: CoroutineScope, repository: PersonalSyncRepository) {
    scope.launch { repository.syncNow() }
}

/**
 * The refresh runs in the background, so it may finish after the caller has already returned.
 */
internal fun onRefreshRestoreArchivesClicked(scope: CoroutineScope, repository: PersonalSyncRepository) {
    scope.launch { repository.refreshRestoreArchives() }
}

internal fun onRestoreArchiveClicked(
    scope: CoroutineScope,
    repository: PersonalSyncRepository,
    archive: PersonalSyncRepository.RestoreArchive,
) {
    // The archive is captured when clicked, so the restore uses that archive even if the list
    // refreshes first.
    scope.launch { repository.restore(archive) }
}

@Composable
internal fun RowScope.RestoredBackupReviewLabel(index: Int) {
    // The index counts from zero, but users see a count from one: index 0 shows "Review restored
    // backup 1".
    Text("Review restored backup " + (index + 1))
}

internal fun onSongSelectionChanged(songId: String, state: MutableState<Set<String>>, selected: Boolean) {
    // Set plus and minus return new sets. With {a}, selecting b gives {a, b} and deselecting a
    // gives {b}. Selecting an id that is already present, or removing one that is absent, leaves
    // the set as it was.
    writeSelectedSongIds(
        state,
        if (selected) readSelectedSongIds(state) + songId else readSelectedSongIds(state) - songId,
    )
}

internal fun onImportSelectedSongsClicked(
    scope: CoroutineScope,
    repository: PersonalSyncRepository,
    state: MutableState<Set<String>>,
) {
    // The selection is read inside the launched block, so the import uses the set held when the
    // coroutine body starts.
    scope.launch { repository.importSongs(readSelectedSongIds(state)) }
}

internal fun onRenameChanged(
    review: PersonalSyncLegacy.SongReview,
    state: MutableState<Map<String, String>>,
    name: String,
) {
    // Adding a pair replaces any earlier entry for the same id. With {x to "Old"}, typing "New"
    // for x gives {x to "New"}. An empty name is still stored as an entry.
    writeRenames(state, readRenames(state) + (review.id to name))
}

internal fun onMigrationConfirmedChanged(state: MutableState<Boolean>, confirmed: Boolean) {
    writeMigrationConfirmed(state, confirmed)
}

internal fun onMigrateClicked(
    scope: CoroutineScope,
    repository: PersonalSyncRepository,
    state: MutableState<Map<String, String>>,
) {
    // The renames map is read when the coroutine runs, so an edit made just before that is
    // included.
    scope.launch { repository.migrate(readRenames(state)) }
}

@Composable
internal fun RowScope.MigrateButtonLabel(review: PersonalSyncLegacy.Review) {
    // Once a review is submitted, the same button becomes a retry.
    Text(if (review.submitted) "Retry reviewed migration" else "Migrate server library")
}

// Shows the known title of an order entry, or the raw id when there is none.
internal fun localOrderTitle(review: PersonalSyncRepository.OrderReview, id: String): CharSequence =
    review.titles[id] ?: id

/**
 * Uses the same title lookup and raw-id fallback as localOrderTitle.
 */
internal fun serverOrderTitle(review: PersonalSyncRepository.OrderReview, id: String): CharSequence =
    review.titles[id] ?: id

internal fun mergedOrderTitle(review: PersonalSyncRepository.OrderReview, id: String): CharSequence =
    review.titles[id] ?: id

internal fun onOrderModeClicked(
    mode: PersonalSyncRepository.ReviewMode,
    review: PersonalSyncRepository.OrderReview,
    state: MutableState<PersonalSyncRepository.OrderSelection>,
) {
    // The draft always keeps review.local as its order, whichever mode is chosen; only the mode
    // differs.
    writeOrderDraft(state, PersonalSyncRepository.OrderSelection(mode, review.local))
}

// Shows the mode name in lower case with a capital first letter.
@Composable
internal fun ReviewModeLabel(mode: PersonalSyncRepository.ReviewMode) {
    // Locale.ROOT keeps the casing the same on every device locale, so a constant named ABC
    // becomes "Abc".
    Text(mode.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) })
}

/**
 * Entries with no known title show their raw id, just as in the other order lists.
 */
internal fun selectedOrderTitle(review: PersonalSyncRepository.OrderReview, id: String): CharSequence =
    review.titles[id] ?: id
