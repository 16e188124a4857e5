package com.ixlatia.txgj.editor.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up items directly; an index outside 0 until items.size throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
