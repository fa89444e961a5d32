package com.evrario.pitchplay.data.backup

/**
 * Log tag; private, so each file can declare its own TAG.
 */
private const val TAG = "BackupManager"
