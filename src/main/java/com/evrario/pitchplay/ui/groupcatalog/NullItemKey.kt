/*
 * A key function that returns null for every item it is given.
 */
package com.evrario.pitchplay.ui.groupcatalog

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
