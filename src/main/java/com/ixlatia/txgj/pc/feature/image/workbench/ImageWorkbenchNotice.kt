/*
 * Pairs a message text with its severity level.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchNotice(
    val message: String,
    val level: ImageWorkbenchNoticeLevel,
)
