package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

/**
 * Paths are compared via absolutePath, so relative and absolute forms of one file match.
 */
fun List<File>.indexOfWorkbenchFile(file: File): Int {
    val targetPath = file.absolutePath
    return indexOfFirst { it.absolutePath == targetPath }
}

fun List<File>.hasSameWorkbenchFiles(files: List<File>): Boolean {
    if (size != files.size) {
        return false
    }

    // Order matters: the same paths in a different order count as different lists.
    return indices.all { index ->
        this[index].absolutePath == files[index].absolutePath
    }
}
