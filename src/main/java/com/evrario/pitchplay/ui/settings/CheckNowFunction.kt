/*
 * Wraps the update repository's checkNow call as a no-argument function object.
 */
package com.evrario.pitchplay.ui.settings

import com.evrario.pitchplay.data.update.AppUpdateRepository

internal class CheckNowFunction(private val updates: AppUpdateRepository) : () -> Unit {
    override fun invoke() {
        updates.checkNow()
    }
}
