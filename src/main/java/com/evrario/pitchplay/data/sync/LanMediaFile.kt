/*
 * Pairs a linked media descriptor with a local file, which may be null.
 */
package com.evrario.pitchplay.data.sync

import java.io.File

data class LanMediaFile(val descriptor: LinkedMediaDescriptor, val path: File?)
