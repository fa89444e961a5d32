package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RemoveDownloadLabel(
    private val role: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // role is shown as given: "audio" reads "Remove audio download".
        Text("Remove $role download")
    }
}
