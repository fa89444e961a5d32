/*
 * Returns the JsonObject produced by the repository's capture image() call, unchanged.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject

suspend fun PersonalSyncRepository.confirmEnrollmentImage(): JsonObject = capture.image()
