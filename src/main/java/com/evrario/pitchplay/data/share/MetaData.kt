package com.evrario.pitchplay.data.share

/** Optional metadata describing an export. */
data class MetaData(
    val exported_by_version: String? = null,
    val exported_at: String? = null,
    val export_device: String? = null
)
