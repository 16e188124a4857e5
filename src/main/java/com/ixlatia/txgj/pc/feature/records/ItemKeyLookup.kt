/*
 * Turns a per-file key function into an index-based lookup over items.
 */
package com.ixlatia.txgj.pc.feature.records

import java.io.File

class ItemKeyLookup(
    private val key: (File) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
