package com.evrario.pitchplay.data.groupcatalog

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps requireMetadataNetwork as a no-argument callback bound to the given repository.
 */
private class RequireMetadataNetworkFunction(receiver: PersonalSyncRepository) :
    FunctionReferenceImpl(0, receiver, PersonalSyncRepository::class.java, "requireMetadataNetwork", "requireMetadataNetwork\$app()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as PersonalSyncRepository).requireMetadataNetwork()
    }
}
