package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import java.awt.image.BufferedImage
import java.io.File

// Returns null when the image can't be loaded; cancellation is still propagated.
private fun loadImageColorPickerBitmapOrNull(file: File): BufferedImage? {
    return try {
        file.loadImageColorPickerBitmap()
    } catch (error: Exception) {
        // This must run before returning null, or a cancelled load would look like an unreadable
        // file.
        error.rethrowIfCancellation()
        null
    }
}
