/*
 * Binds one view model's onConfirmResolutions as a function from a list of SyncDecision to a
 * result.
 */
package com.evrario.pitchplay.ui.sync

import com.evrario.pitchplay.data.sync.SyncDecision
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncConfirmResolutionsAction(viewModel: SyncViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    SyncViewModel::class.java,
    "onConfirmResolutions",
    "onConfirmResolutions(Ljava/util/List;)V",
    0,
), Function1<List<SyncDecision>, Any?> {
    /**
     * The decision list goes straight to the view model without copying or filtering.
     */
    override fun invoke(decisions: List<SyncDecision>) =
        (receiver as SyncViewModel).onConfirmResolutions(decisions)
}
