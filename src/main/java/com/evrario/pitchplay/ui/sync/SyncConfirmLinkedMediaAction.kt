/*
 * Binds SyncViewModel.onConfirmLinkedMedia as a one-argument function taking a nullable set of
 * string ids.
 */
package com.evrario.pitchplay.ui.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncConfirmLinkedMediaAction(viewModel: SyncViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    SyncViewModel::class.java,
    "onConfirmLinkedMedia",
    "onConfirmLinkedMedia(Ljava/util/Set;)V",
    0,
), Function1<Set<String>?, Any?> {
    /**
     * Null ids pass through unchanged to onConfirmLinkedMedia.
     */
    override fun invoke(ids: Set<String>?) = (receiver as SyncViewModel).onConfirmLinkedMedia(ids)
}
