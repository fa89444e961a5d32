/*
 * Sync message that sends the peer a list of media descriptors.
 */
package com.evrario.pitchplay.data.sync

data class LinkedMediaOfferMessage(val files: List<LinkedMediaDescriptor>) : SyncMessage("linked_media_offer")
