/*
 * Groups a title with its info rows as one section of image details.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal data class ImageInfoSectionData(
    val title: String,
    val rows: List<ImageWorkbenchInfoRow>
)
