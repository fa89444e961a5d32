/*
 * Carries the HTTP status and validated error code of a failed group request.
 */
package com.evrario.pitchplay.data.groupcatalog

class GroupCatalogException(val status: Int, val code: String) :
    Exception("Group action needs attention: $code")
