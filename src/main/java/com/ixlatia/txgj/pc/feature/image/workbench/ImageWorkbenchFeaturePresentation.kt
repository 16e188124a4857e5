/*
 * Bundles the fixed settings of one workbench feature: inspector layout, result kind,
 * read-failure, file-track and focus flags, and processing and save wording; the defaults give
 * false flags and Default.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchFeaturePresentation(
    val inspector: ImageWorkbenchInspectorPresentation = ImageWorkbenchInspectorPresentation(),
    val resultKind: ImageWorkbenchResultKind = ImageWorkbenchResultKind.Default,
    val explicitImageReadFailure: Boolean = false,
    val fileTrackMode: Boolean = false,
    val usesWorkspaceImageFocus: Boolean = false,
    val processing: ImageWorkbenchProcessingPresentation = ImageWorkbenchProcessingPresentation(),
    val save: ImageWorkbenchSavePresentation = ImageWorkbenchSavePresentation(),
)
