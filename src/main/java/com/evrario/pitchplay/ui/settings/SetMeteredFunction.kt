/*
 * Function object that passes its Boolean argument unchanged to the update repository's
 * setMetered.
 */
package com.evrario.pitchplay.ui.settings

import com.evrario.pitchplay.data.update.AppUpdateRepository

internal class SetMeteredFunction(private val updates: AppUpdateRepository) : (Boolean) -> Unit {
    override fun invoke(allow: Boolean) {
        updates.setMetered(allow)
    }
}
