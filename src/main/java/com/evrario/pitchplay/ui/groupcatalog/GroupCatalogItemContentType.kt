package com.evrario.pitchplay.ui.groupcatalog

/** Content type keys for lazy columns of group catalog cards. */
class GroupCatalogItemContentType<out T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Items with equal content types may reuse each other's composed layouts.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
