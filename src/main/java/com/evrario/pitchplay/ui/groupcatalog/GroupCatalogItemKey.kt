package com.evrario.pitchplay.ui.groupcatalog

/** Stable keys for lazy columns of group catalog cards. */
class GroupCatalogItemKey<out T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items; lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int) = key(items[index])
}
