/*
 * Sorts running work entries ahead of entries in every other state.
 */
package com.evrario.pitchplay.ui.dashboard

import androidx.work.WorkInfo

internal class RunningFirstComparator : Comparator<WorkInfo> {
    /**
     * The arguments are swapped so that true sorts before false.
     */
    override fun compare(a: WorkInfo, b: WorkInfo): Int = compareValues(
        b.state == WorkInfo.State.RUNNING,
        a.state == WorkInfo.State.RUNNING,
    )
}
