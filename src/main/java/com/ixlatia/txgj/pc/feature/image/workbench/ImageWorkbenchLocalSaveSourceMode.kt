/*
 * Enumerates three choices of which files a local save takes as its sources.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchLocalSaveSourceMode {
    ExportSources,
    OriginalSourceWhenSingleResult,
    ProcessedSources,
}
