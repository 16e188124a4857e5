/*
 * Opens the overlay's image gallery through a plain (List<File>) -> Unit value, passing the list
 * through unchanged.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import java.io.File

private class ShowImageGalleryRef10(private val overlay: AppOverlayState) : (List<File>) -> Unit {
    override fun invoke(files: List<File>) = overlay.showImageGallery(files)
}
