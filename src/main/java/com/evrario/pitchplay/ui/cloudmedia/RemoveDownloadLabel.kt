/*
 * Row text naming the role, e.g. "Remove video download" for role "video".
 */
package com.evrario.pitchplay.ui.cloudmedia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RemoveDownloadLabel(
    role: String,
) {
    Text("Remove $role download")
}
