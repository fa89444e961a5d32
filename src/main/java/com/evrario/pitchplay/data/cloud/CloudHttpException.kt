package com.evrario.pitchplay.data.cloud

import java.io.IOException

/**
 * A non-2xx answer from the server; 401 means the credentials or the session were refused.
 */
class CloudHttpException(val status: Int) :
    IOException("The sync service answered with HTTP $status. Local data is unchanged; retry later.")
