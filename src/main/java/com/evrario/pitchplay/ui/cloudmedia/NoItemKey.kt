/*
 * A key function that returns null for every item it is given.
 */
package com.evrario.pitchplay.ui.cloudmedia

private object NoItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
