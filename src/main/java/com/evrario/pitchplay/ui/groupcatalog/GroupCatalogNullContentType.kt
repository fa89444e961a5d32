package com.evrario.pitchplay.ui.groupcatalog

/** Content types are not used for group catalog cards. */
object GroupCatalogNullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all cards share one content type.
     */
    override fun invoke(item: Any?) = null
}
