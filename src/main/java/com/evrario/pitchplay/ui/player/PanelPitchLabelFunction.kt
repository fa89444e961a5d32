package com.evrario.pitchplay.ui.player

/** Thin adapter to the top-level [panelPitchLabel]. */
internal object PanelPitchLabelFunction : (Int) -> String {
    /**
     * Passes semitones through unchanged; the label text comes entirely from panelPitchLabel.
     */
    override fun invoke(semitones: Int): String = panelPitchLabel(semitones)
}
