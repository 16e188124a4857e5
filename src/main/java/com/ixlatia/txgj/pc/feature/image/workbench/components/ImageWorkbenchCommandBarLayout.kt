/*
 * Holds the visibility flags and texts for the image workbench command bar; status and detail text
 * may be absent.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal data class ImageWorkbenchCommandBarLayout(
    val showResultCommands: Boolean,
    val showInspectorToggle: Boolean,
    val primaryText: String,
    val statusText: String?,
    val detailText: String?,
    val billingText: String
)
