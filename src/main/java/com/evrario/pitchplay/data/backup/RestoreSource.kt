/*
 * Restore origins, in the order chooseRestoreSource prefers them.
 */
package com.evrario.pitchplay.data.backup

enum class RestoreSource { Pending, Auto, Public }
