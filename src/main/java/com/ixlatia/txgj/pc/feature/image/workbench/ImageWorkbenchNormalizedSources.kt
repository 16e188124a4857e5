/*
 * Pairs a list of source files with the notices to report alongside it.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

data class ImageWorkbenchNormalizedSources(
    val files: List<File>,
    val notices: List<ImageWorkbenchNotice>,
)
