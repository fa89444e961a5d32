/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.evrario.pitchplay.ui.cloudmedia

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws from items[index].
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
