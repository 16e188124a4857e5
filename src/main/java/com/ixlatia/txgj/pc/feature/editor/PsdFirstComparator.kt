/*
 * Compares files only by extension, ignoring case.
 */
package com.ixlatia.txgj.pc.feature.editor

// Orders PSD/PSB files before all other files.
class PsdFirstComparator<T> : java.util.Comparator<java.io.File> {
    override fun compare(a: java.io.File, b: java.io.File): Int {
        val aRank = if (a.extension.lowercase() in setOf("psd", "psb")) 0 else 1
        val bRank = if (b.extension.lowercase() in setOf("psd", "psb")) 0 else 1
        // Equal ranks return 0, so a stable sort keeps the existing order within each group; for
        // example, x.PSB against y.png gives -1.
        return compareValues(aRank, bRank)
    }
}
