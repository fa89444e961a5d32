package com.evrario.pitchplay.data.lyrics

/**
 * Used only for API calls; song pages are fetched from each hit's own url.
 */
internal const val BASE_URL = "https://api.genius.com"
internal const val TAG = "GeniusApi"
