/*
 * Pairs one source file with the output it produced, plus an optional preview file and suggested
 * file name.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

data class ImageWorkbenchProcessedFile(
    val sourceFile: File,
    val outputFile: File,
    val previewFile: File? = null,
    val suggestedFileName: String? = null,
)
