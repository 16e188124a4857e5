/*
 * Two flags, both true by default: export support and whether a source must be selected.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageFeatureCapabilities(
    val supportsExport: Boolean = true,
    val requiresSelectedSource: Boolean = true,
)
