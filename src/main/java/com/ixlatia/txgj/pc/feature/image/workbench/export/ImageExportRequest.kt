/*
 * Holds the default export format and a quality-to-percent conversion.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import org.jetbrains.skia.EncodedImageFormat

val WorkbenchEncodedImageFormat: EncodedImageFormat = EncodedImageFormat.PNG

/**
 * Truncates after scaling, so 0.004 gives 0 and is raised to 1, while 1.5 is capped at 100.
 */
fun Float.encodingQualityPercent(): Int = (this * 100).toInt().coerceIn(1, 100)
