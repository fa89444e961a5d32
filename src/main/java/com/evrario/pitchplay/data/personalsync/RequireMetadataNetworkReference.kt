package com.evrario.pitchplay.data.personalsync

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference: invoking it calls requireMetadataNetwork on the stored repository
 * receiver.
 */
private class RequireMetadataNetworkReference(receiver: PersonalSyncRepository) : FunctionReferenceImpl(
    0,
    receiver,
    PersonalSyncRepository::class.java,
    "requireMetadataNetwork",
    "requireMetadataNetwork\$app()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as PersonalSyncRepository).requireMetadataNetwork()
    }
}
