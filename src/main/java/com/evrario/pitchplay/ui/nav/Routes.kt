/*
 * Defines constant string names for navigation destinations; each value is distinct, so code
 * comparing or navigating by these strings matches exactly one.
 */
package com.evrario.pitchplay.ui.nav

object Routes {
    const val DASHBOARD = "dashboard"
    const val CLOUD_MEDIA = "cloud-media"
    const val GROUP_CATALOG = "group-catalog"
    const val CLOUD_ACCOUNT = "cloud-account"
    const val SYNC = "sync"
    const val PERSONAL_SYNC = "personal-sync"
    const val PLAYER = "player"
    const val SETTINGS = "settings"
}
