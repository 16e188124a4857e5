package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import java.io.File
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets stored JSON with extra fields still decode. encodeDefaults also writes
 * fields that hold their default values.
 */
private val PendingDeliveryJson = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}

/**
 * The receiver is kept as the completion state without changes.
 */
internal fun ImageWorkbenchCompletionState.toPendingDelivery(
    ownerUserId: Long,
    feature: AppFeature,
    sourceFiles: List<File>,
    outputDirectory: File?,
    outputNamePrefix: String,
    outputNameSuffix: String,
): ImageWorkbenchPendingDelivery {
    return ImageWorkbenchPendingDelivery(
        ownerUserId = ownerUserId,
        feature = feature,
        completionState = this,
        sourceFiles = sourceFiles,
        outputDirectory = outputDirectory,
        outputNamePrefix = outputNamePrefix,
        outputNameSuffix = outputNameSuffix,
    )
}

/**
 * Phase switches to Reviewing last, after the sources, output settings and completion state are
 * restored.
 */
internal fun ImageWorkbenchState.restorePendingDelivery(delivery: ImageWorkbenchPendingDelivery) {
    // Without stored sources, fall back to the sources of the processed files.
    val restoredSources = delivery.sourceFiles.ifEmpty {
        // Falls back to the source file of each processed file.
        delivery.completionState.result.processedFiles.map { it.sourceFile }
    }
    // The first source is selected. It is null when both lists are empty.
    dispatch(ImageWorkbenchIntent.ReplaceSources(restoredSources, restoredSources.firstOrNull()))
    dispatch(ImageWorkbenchIntent.ChangeOutputDirectory(delivery.outputDirectory))
    dispatch(ImageWorkbenchIntent.ChangeOutputNamePrefix(delivery.outputNamePrefix))
    dispatch(ImageWorkbenchIntent.ChangeOutputNameSuffix(delivery.outputNameSuffix))
    updateCompletionState(delivery.completionState)
    dispatch(ImageWorkbenchIntent.FinishOutput(phase = ImageWorkbenchPhase.Reviewing))
}
