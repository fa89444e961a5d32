/*
 * Exposes a view model's onScreenShown as a bound, zero-argument function value.
 */
package com.evrario.pitchplay.ui.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncScreenShownAction(viewModel: SyncViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    SyncViewModel::class.java,
    "onScreenShown",
    "onScreenShown()V",
    0,
), Function0<Any?> {
    /**
     * Each invocation calls onScreenShown again on the same view model.
     */
    override fun invoke() = (receiver as SyncViewModel).onScreenShown()
}
