/*
 * Holds one selectable choice, with optional description and color swatch.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

data class ImageWorkbenchOption(
    val id: String,
    val title: String,
    val description: String? = null,
    val swatchHex: String? = null,
)
