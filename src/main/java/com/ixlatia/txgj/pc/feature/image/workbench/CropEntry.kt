/*
 * Pairs a CropState with its file content version and clean signature; the committed bitmap stays
 * null unless supplied.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.graphics.ImageBitmap

import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.pc.foundation.image.FileContentVersion

internal data class CropEntry(
    val contentVersion: FileContentVersion,
    val cropState: CropState,
    val cleanSignature: CropSignature,
    val committedBitmap: ImageBitmap? = null,
)
