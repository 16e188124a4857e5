/*
 * Adapts a key function over index and file to the lazy list's index-only key lambda by looking up
 * items[index].
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import java.io.File

private class ItemKeyAdapter(
    private val key: (Int, File) -> Any,
    private val items: List<File>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any = key(index, items[index])
}
