package com.evrario.pitchplay.data.sync

/** Acknowledgement frame; carries no payload fields beyond the type discriminator. */
class AckMessage : SyncMessage("ack")
