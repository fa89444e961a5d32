/*
 * Orders Tag objects by the natural ordering of their names, using compareValues.
 */
package com.evrario.pitchplay.data.personalsync

import com.evrario.pitchplay.data.db.Tag

private class TagNameComparator : Comparator<Tag> {
    override fun compare(a: Tag, b: Tag): Int = compareValues(a.name, b.name)
}
