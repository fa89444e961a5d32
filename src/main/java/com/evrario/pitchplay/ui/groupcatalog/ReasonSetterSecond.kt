/*
 * A (String) -> Unit callback that writes each new reason text into the shared Compose state.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState

class ReasonSetterSecond(
    private val reasonDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(reason: String) {
        reasonDelegate.value = reason
    }
}
