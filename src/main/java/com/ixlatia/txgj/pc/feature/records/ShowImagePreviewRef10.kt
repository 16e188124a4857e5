/*
 * Forwards a single file to the overlay's showImagePreview through a plain (File) -> Unit value.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import java.io.File

private class ShowImagePreviewRef10(private val overlay: AppOverlayState) : (File) -> Unit {
    override fun invoke(file: File) = overlay.showImagePreview(file)
}
