/*
 * Holds what is needed to restore an unsaved processing result: owning account, feature,
 * completion state, source files and output naming settings.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import java.io.File

data class ImageWorkbenchPendingDelivery(
    val ownerUserId: Long,
    val feature: AppFeature,
    val completionState: ImageWorkbenchCompletionState,
    val sourceFiles: List<File>,
    val outputDirectory: File?,
    val outputNamePrefix: String,
    val outputNameSuffix: String,
)
