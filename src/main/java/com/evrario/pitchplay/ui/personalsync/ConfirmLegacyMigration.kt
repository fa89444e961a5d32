package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

// The baseline values are entered as text and parsed to longs before migrating.
suspend fun confirmLegacyMigration(repository: PersonalSyncRepository, baselineText: Map<String, String>) {
    // Blank, non-numeric or out-of-range text throws NumberFormatException before the repository
    // is called.
    repository.confirmLegacyMigration(baselineText.mapValues { it.value.toLong() })
}
