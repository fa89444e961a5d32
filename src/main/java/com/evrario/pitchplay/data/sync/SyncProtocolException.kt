package com.evrario.pitchplay.data.sync

/**
 * Exception holding only a message string, with no wrapped cause.
 */
class SyncProtocolException(message: String) : Exception(message)
