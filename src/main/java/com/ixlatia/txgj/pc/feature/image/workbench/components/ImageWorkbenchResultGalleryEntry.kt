/*
 * An item in the result gallery, which is either an output file or a loading placeholder.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import java.io.File

sealed interface ImageWorkbenchResultGalleryEntry {
    data class FileEntry(val file: File) : ImageWorkbenchResultGalleryEntry
    data object LoadingEntry : ImageWorkbenchResultGalleryEntry
}
