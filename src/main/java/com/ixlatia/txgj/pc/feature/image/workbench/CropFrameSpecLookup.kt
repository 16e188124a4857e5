/*
 * Turns a per-source configuration into a callable that gives one source file's crop frame spec,
 * or null.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

internal class CropFrameSpecLookup(
    private val configuration: PerSourceProcessingConfiguration,
) {
    operator fun invoke(file: File): ImageWorkbenchCropFrameSpec? {
        return configuration.cropFrameSpecFor(
            sourceFile = file,
        )
    }
}
