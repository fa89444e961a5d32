/*
 * Runs a suspend block in its own coroutine scope, waiting for its children.
 */
package com.evrario.pitchplay.data.personalsync

import kotlinx.coroutines.coroutineScope

private suspend fun runAction(block: suspend () -> Unit) = coroutineScope { block() }
