/*
 * Encodes the held ImageBitmap into a byte array by calling encodeForWorkbenchExport with the
 * fixed argument 1f.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import androidx.compose.ui.graphics.ImageBitmap

class CroppedBitmapEncoder(
    private val bitmap: ImageBitmap,
) {
    suspend fun encode(): ByteArray {
        return bitmap.encodeForWorkbenchExport(1f)
    }
}
