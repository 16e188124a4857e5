/*
 * Bundles the info rows, metadata sections and warning strings describing one workbench image.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal data class WorkbenchImageInfo(
    val basicRows: List<ImageWorkbenchInfoRow>,
    val imageRows: List<ImageWorkbenchInfoRow>,
    val metadataSections: List<ImageInfoSectionData>,
    val warnings: List<String>,
)
