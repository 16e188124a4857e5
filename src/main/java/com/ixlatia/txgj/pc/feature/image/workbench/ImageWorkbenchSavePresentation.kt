/*
 * Holds local-save presentation settings. The defaults are: export sources, do not take the source
 * count from completion, and no failure message.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchSavePresentation(
    val sourceMode: ImageWorkbenchLocalSaveSourceMode = ImageWorkbenchLocalSaveSourceMode.ExportSources,
    val sourceCountFromCompletion: Boolean = false,
    private val destinationName: String = "本地",
    val failureMessage: String? = null,
)
