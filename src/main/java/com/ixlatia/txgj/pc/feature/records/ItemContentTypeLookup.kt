/*
 * Adapts a per-file content-type function to the grid's index-based lookup over items.
 */
package com.ixlatia.txgj.pc.feature.records

import java.io.File

class ItemContentTypeLookup(
    private val contentType: (File) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
