/*
 * Associates a preview bitmap with the content version and crop signature it corresponds to.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.graphics.ImageBitmap

import com.ixlatia.txgj.pc.foundation.image.FileContentVersion

internal data class CropPreviewEntry(
    val contentVersion: FileContentVersion,
    val signature: CropSignature,
    val bitmap: ImageBitmap,
)
