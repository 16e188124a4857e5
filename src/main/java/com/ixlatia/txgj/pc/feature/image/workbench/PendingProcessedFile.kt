/*
 * Serializable record tying a source path to its output path, with optional preview path and
 * suggested name.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingProcessedFile(
    val sourceFile: String,
    val outputFile: String,
    val previewFile: String? = null,
    val suggestedFileName: String? = null
)
