/*
 * Exception type marking a metadata transfer that must wait for a permitted network connection.
 */
package com.evrario.pitchplay.data.personalsync

internal class MetadataNetworkWaiting :
    IllegalStateException("Metadata transfer is waiting for an allowed connection")
