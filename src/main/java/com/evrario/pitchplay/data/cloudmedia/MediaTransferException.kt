/*
 * IOException whose message is a short code such as upload_unverified or invalid_receipt.
 */
package com.evrario.pitchplay.data.cloudmedia

import java.io.IOException

class MediaTransferException(val code: String) : IOException(code)
