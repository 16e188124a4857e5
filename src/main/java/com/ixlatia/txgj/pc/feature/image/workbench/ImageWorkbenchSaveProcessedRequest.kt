/*
 * Bundles everything one save of processed results needs into a single immutable value. It carries
 * the feature, the source, processed and failed file lists, and the output directory with name
 * prefix and suffix. It also holds an optional existing record id, the owner id and auth token, a
 * suspending session check and a progress callback.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageExportFailure
import java.io.File

internal data class ImageWorkbenchSaveProcessedRequest(
    val feature: AppFeature,
    val sourceFiles: List<File>,
    val processedFiles: List<ImageWorkbenchProcessedFile>,
    val failedFiles: List<ImageExportFailure>,
    val outputDirectory: File,
    val existingRecordId: Long?,
    val outputNamePrefix: String,
    val outputNameSuffix: String,
    val recordOwnerUserId: Long?,
    val authenticatedToken: String?,
    val ensureSessionCurrent: suspend () -> Unit,
    val onProgress: (ImageWorkbenchProgress) -> Unit,
)
