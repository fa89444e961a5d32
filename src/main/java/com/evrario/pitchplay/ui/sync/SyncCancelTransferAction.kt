/*
 * Packages the view model's onCancel as a bound zero-argument function.
 */
package com.evrario.pitchplay.ui.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncCancelTransferAction(viewModel: SyncViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    SyncViewModel::class.java,
    "onCancel",
    "onCancel()V",
    0,
), Function0<Any?> {
    /**
     * Calls onCancel on the receiver given at construction.
     */
    override fun invoke() = (receiver as SyncViewModel).onCancel()
}
