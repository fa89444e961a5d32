/*
 * A no-argument callback that passes one fixed tag's name to onFilterTag.
 */
package com.evrario.pitchplay.ui.dashboard

import com.evrario.pitchplay.data.db.Tag

internal class TagFilterAction(
    private val onFilterTag: (String) -> Unit,
    private val tag: Tag,
) : () -> Unit {

    override fun invoke() {
        onFilterTag(tag.name)
    }
}
