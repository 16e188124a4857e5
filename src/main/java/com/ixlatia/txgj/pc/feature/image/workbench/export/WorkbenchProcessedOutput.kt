/*
 * One produced file, with an optional preview and suggested file name.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.io.File

data class WorkbenchProcessedOutput(
    val output: File,
    val preview: File? = null,
    val suggestedFileName: String? = null,
)
