package com.evrario.pitchplay.data.sync

// ── Messages ──────────────────────────────────────────────────────────────────────

sealed class SyncMessage(val type: String)
