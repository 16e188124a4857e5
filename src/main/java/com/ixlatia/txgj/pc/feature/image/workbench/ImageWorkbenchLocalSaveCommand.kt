/*
 * Bundles the target directory, completion state and source files for one local save into a single
 * value.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

data class ImageWorkbenchLocalSaveCommand(
    val outputDirectory: File,
    val completionState: ImageWorkbenchCompletionState,
    val sourceFiles: List<File>,
)
