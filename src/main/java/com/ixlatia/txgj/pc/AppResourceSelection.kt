/*
 * Decides how the resource picker behaves for each AppFeature: which mode opens for files or
 * folders, whether folder picking is offered, and how many files may be chosen. Every answer reads
 * the feature's source policy. The image editor's policy is fixed here, and every other feature's
 * comes from the workbench feature registry.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureRegistry
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourceKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode

/**
 * The checks run in order, so a policy that accepts both Pdf and Video picks Pdf. A policy with
 * multiple set but maxSelectedFiles exactly 1 falls through to SingleImage.
 */
internal fun resourceFileSelectionMode(feature: AppFeature): ImageResourceManagerSelectionMode = when {
    feature == AppFeature.IMAGE_EDITOR -> ImageResourceManagerSelectionMode.EditorDocument
    feature.imageSourcePolicy().acceptedKinds.contains(ImageWorkbenchSourceKind.Pdf) -> ImageResourceManagerSelectionMode.Pdf
    feature.imageSourcePolicy().acceptedKinds.contains(ImageWorkbenchSourceKind.Video) -> ImageResourceManagerSelectionMode.Media
    feature.imageSourcePolicy().multiple && feature.imageSourcePolicy().maxSelectedFiles != 1 -> ImageResourceManagerSelectionMode.Images
    else -> ImageResourceManagerSelectionMode.SingleImage
}

internal fun resourceFolderSelectionMode(feature: AppFeature): ImageResourceManagerSelectionMode = when {
    feature.imageSourcePolicy().acceptedKinds.contains(ImageWorkbenchSourceKind.Pdf) -> ImageResourceManagerSelectionMode.PdfFolder
    feature.imageSourcePolicy().acceptedKinds.contains(ImageWorkbenchSourceKind.Video) -> ImageResourceManagerSelectionMode.MediaFolder
    else -> ImageResourceManagerSelectionMode.Folder
}

/**
 * Folder picking is offered only when the policy lists Folder among its accepted kinds.
 */
internal fun resourceFolderSelectionAvailable(feature: AppFeature): Boolean = ImageWorkbenchSourceKind.Folder in feature.imageSourcePolicy().acceptedKinds

internal fun resourceSelectionLimit(feature: AppFeature, mode: ImageResourceManagerSelectionMode): Int? {
    val policy = feature.imageSourcePolicy()
    return when (mode) {
        // For the file modes, an explicit maxSelectedFiles wins. Without one, the limit is 1 when
        // multiple is false and null when multiple is true. EditorDocument is fixed at 16, and the
        // folder and save-text modes return null.
        ImageResourceManagerSelectionMode.Images,
        ImageResourceManagerSelectionMode.SingleImage,
        ImageResourceManagerSelectionMode.Pdf,
        ImageResourceManagerSelectionMode.Media -> policy.maxSelectedFiles ?: 1.takeIf { !policy.multiple }
        ImageResourceManagerSelectionMode.EditorDocument -> 16
        ImageResourceManagerSelectionMode.Folder,
        ImageResourceManagerSelectionMode.MediaFolder,
        ImageResourceManagerSelectionMode.PdfFolder,
        ImageResourceManagerSelectionMode.SaveText -> null
    }
}

/**
 * The editor accepts Images only, up to 16 files, with these extensions including layered psd and
 * psb.
 */
internal fun AppFeature.imageSourcePolicy(): ImageWorkbenchSourcePolicy = when (this) {
    AppFeature.IMAGE_EDITOR -> ImageWorkbenchSourcePolicy(
        acceptedKinds = setOf(ImageWorkbenchSourceKind.Images),
        multiple = true,
        maxSelectedFiles = 16,
        supportedExtensions = setOf("psd", "psb", "png", "jpg", "jpeg", "webp")
    )
    else -> ImageWorkbenchFeatureRegistry.definitionFor(this).sourcePolicy
}
