/*
 * Sync failure carrying a numeric status and a code, with the code repeated in the message.
 */
package com.evrario.pitchplay.data.personalsync

internal class PersonalSyncException(val status: Int, val code: String) :
    Exception("Private sync needs attention: $code")
