/*
 * Holds immutable source-selection settings for the image workbench; by default, images and
 * folders are accepted with multiple selection, while the file cap, extension filter and messages
 * stay null.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchSourcePolicy(
    val acceptedKinds: Set<ImageWorkbenchSourceKind> = setOf(
        ImageWorkbenchSourceKind.Images,
        ImageWorkbenchSourceKind.Folder,
    ),
    val multiple: Boolean = true,
    val maxSelectedFiles: Int? = null,
    val supportedExtensions: Set<String>? = null,
    val unsupportedSelectionMessage: String? = null,
    val skippedUnsupportedMessage: String? = null,
    val selectionLimitMessage: String? = null,
)
