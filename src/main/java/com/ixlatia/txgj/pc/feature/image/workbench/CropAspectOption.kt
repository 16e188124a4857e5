/*
 * Closed set of crop aspect choices; only FixedRatio carries data: a ratio and its label.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

sealed class CropAspectOption {
    data object FreeCrop : CropAspectOption()

    data object OriginalRatio : CropAspectOption()

    data class FixedRatio(
        val value: Float,
        val label: String,
    ) : CropAspectOption()
}
