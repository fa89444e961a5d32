/*
 * Calls toggleOpen on the captured MetronomeViewModel each time this no-argument function runs.
 */
package com.evrario.pitchplay.ui.player

import com.evrario.pitchplay.ui.metronome.MetronomeViewModel

internal class MetronomeToggleOpenRef(private val receiver: MetronomeViewModel) : () -> Unit {
    override fun invoke() = receiver.toggleOpen()
}
