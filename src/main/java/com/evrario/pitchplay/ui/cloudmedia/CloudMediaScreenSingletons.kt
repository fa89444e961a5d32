/*
 * Defines fixed RowScope content lambdas for the cloud media screen, each showing one Text label.
 */
package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object, each val is built once, so callers always pass the same lambda instance instead of
 * a new one per recomposition.
 */
internal object CloudMediaScreenSingletons {
    internal val backButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val downloadSelectedLambda: @Composable RowScope.() -> Unit = {
        Text("Download selected now")
    }

    internal val uploadAudioLambda: @Composable RowScope.() -> Unit = {
        Text("Upload audio")
    }

    internal val uploadVideoLambda: @Composable RowScope.() -> Unit = {
        Text("Upload video")
    }
}
