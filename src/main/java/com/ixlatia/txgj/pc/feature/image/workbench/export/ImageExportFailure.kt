/*
 * Pairs a source file that failed to export with a readable reason.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.io.File

data class ImageExportFailure(
    val sourceFile: File,
    val reason: String,
)
