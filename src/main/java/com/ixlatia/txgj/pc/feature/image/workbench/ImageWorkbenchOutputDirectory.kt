/*
 * Chooses a txgj-output folder beside the first source file as the output directory, or beside the
 * fallback when the source list is empty.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

fun defaultWorkbenchOutputDirectory(
    sourceFiles: List<File>,
    fallback: File,
): File {
    val parent = sourceFiles.firstOrNull()?.absoluteFile?.parentFile ?: fallback.absoluteFile
    // 输出到源文件/工作目录旁的固定目录；已处于该目录时直接复用。
    return if (parent.name == "txgj-output") {
        parent
    } else {
        File(parent, "txgj-output")
    }
}
