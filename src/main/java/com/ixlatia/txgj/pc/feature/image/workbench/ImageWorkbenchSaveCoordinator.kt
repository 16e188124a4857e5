package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AI features never count. Others count only when either score is positive, so 0 and 0 means no
 * local consumption.
 */
internal val AppFeature.requiresLocalFeatureConsumption: Boolean
    get() = !isAiFeature && (requiredScore > 0 || vipRequiredScore > 0)

internal fun ImageWorkbenchState.markProcessed(
    workingDirectory: File?,
    result: ImageWorkbenchProcessResult,
    sourceCount: Int,
    durationMillis: Long,
    savedToLocal: Boolean,
    outputDirectory: File? = null,
) {
    updateCompletionState(ImageWorkbenchCompletionState(
        result = result,
        sourceCount = sourceCount,
        durationMillis = durationMillis,
        workingDirectory = workingDirectory,
        outputDirectory = outputDirectory,
        savedToLocal = savedToLocal,
        localBillingClientRecordId = completionState?.localBillingClientRecordId,
        localBillingOwnerUserId = completionState?.localBillingOwnerUserId,
    ))
}

internal fun ImageWorkbenchState.ensureDefaultOutputDirectory() {
    // An output directory that is already selected is never replaced.
    if (selectedOutputDirectory != null) return
    val home = DesktopAppPaths.userHomeDirectoryOrWorkingDirectory().toFile()
    // With no active sources, falls back to the selected file. The list is empty if neither
    // exists.
    val sources = activeSourceFiles.ifEmpty { listOfNotNull(selectedFile) }
    dispatch(ImageWorkbenchIntent.ChangeOutputDirectory(
        defaultWorkbenchOutputDirectory(sources, home),
    ))
}

/**
 * 在 IO 调度器上删除目录树，删除失败时忽略。
 */
internal suspend fun File.deleteRecursivelyOnIo() {
    withContext(Dispatchers.IO) {
        runCatching { DesktopFileManager.deleteTreeIfExists(toPath()) }
    }
}
