/*
 * Validated pointer to a media blob by lowercase hex SHA-256 digest and byte size, convertible to
 * and from JSON.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal data class PersonalMediaReference(val sha256: String, val bytes: Long) {
    init {
        require(sha256.matches(Regex("[a-f0-9]{64}")))
        // Zero or negative sizes fail here with IllegalArgumentException.
        require(bytes in 1..8_589_934_592)
    }

    fun json(): JsonObject = JsonObject().apply {
        addProperty("sha256", sha256)
        addProperty("bytes", bytes)
    }

    companion object {
        /**
         * Null or JSON null input gives null; a non-object or missing field throws.
         */
        fun fromJson(value: JsonElement?): PersonalMediaReference? = value
            ?.takeUnless(JsonElement::isJsonNull)
            ?.asJsonObject
            ?.let { PersonalMediaReference(it["sha256"].asString, it["bytes"].asLong) }
    }
}
