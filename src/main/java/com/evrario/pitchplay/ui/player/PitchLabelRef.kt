package com.evrario.pitchplay.ui.player

// pitchLabel is top-level in PlayerScreen.kt.
internal object PitchLabelRef : (Int) -> String {
    /**
     * Singleton with no receiver, since the top-level label function needs no instance.
     */
    override fun invoke(semitones: Int): String = pitchLabel(semitones)
}
