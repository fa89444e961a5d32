/*
 * The user's answer when the two devices run different app versions.
 */
package com.evrario.pitchplay.data.sync

enum class UpgradeChoice { INSTALL, SKIP, CANCEL }
