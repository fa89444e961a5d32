/*
 * Function object that passes its Boolean argument straight to the update repository's
 * setAutomatic.
 */
package com.evrario.pitchplay.ui.settings

import com.evrario.pitchplay.data.update.AppUpdateRepository

internal class SetAutomaticFunction(private val updates: AppUpdateRepository) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        updates.setAutomatic(enabled)
    }
}
