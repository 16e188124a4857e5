/*
 * Content-type lookup for lazy rows: reads items[index], which throws out of range, then always
 * returns null.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import java.io.File

private class ItemContentType(
    private val items: List<File>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
