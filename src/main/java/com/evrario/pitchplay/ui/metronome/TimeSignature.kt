package com.evrario.pitchplay.ui.metronome

/**
 * The label is what persistMetronome stores; a stored label matching no entry reads back as
 * DEFAULT.
 */
enum class TimeSignature(val beatsPerMeasure: Int, val label: String) {
    TWO_FOUR(2, "2/4"),
    THREE_FOUR(3, "3/4"),
    FOUR_FOUR(4, "4/4"),
    SIX_EIGHT(6, "6/8");

    companion object {
        val DEFAULT = FOUR_FOUR

        /** Resolve a label back to its enum, falling back to [DEFAULT] when
         *  no entry matches. */
        fun fromLabel(label: String): TimeSignature =
            entries.firstOrNull { it.label == label } ?: DEFAULT
    }
}
