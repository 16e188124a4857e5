/*
 * Defines every request the image workbench accepts: argument-free triggers for the editing,
 * processing and saving steps, and data-carrying intents that edit the source list, report load
 * and progress updates, and set the output directory and name affixes.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

/**
 * Sealed, so a when over intents can be checked for exhaustiveness at compile time.
 */
sealed interface ImageWorkbenchIntent {
    data object StartEditing : ImageWorkbenchIntent

    data object BeginProcessing : ImageWorkbenchIntent

    data object BeginSaving : ImageWorkbenchIntent

    data class FinishOutput(
        val phase: ImageWorkbenchPhase,
    ) : ImageWorkbenchIntent

    data class SelectSource(
        val file: File,
    ) : ImageWorkbenchIntent

    data class RemoveSource(
        val file: File,
    ) : ImageWorkbenchIntent

    data class SwapSources(
        val first: File,
        val second: File,
    ) : ImageWorkbenchIntent

    /**
     * Carries the whole replacement list alongside an optional file given separately from it.
     */
    data class ReplaceSources(
        val files: List<File>,
        val fallbackSelectedFile: File?,
    ) : ImageWorkbenchIntent

    data class ImageLoadChanged(
        val state: ImageWorkbenchImageLoadState,
    ) : ImageWorkbenchIntent

    data class ProgressChanged(
        val progress: ImageWorkbenchProgress?,
    ) : ImageWorkbenchIntent

    data class ChangeOutputDirectory(
        val directory: File?,
    ) : ImageWorkbenchIntent

    data class ChangeOutputNamePrefix(
        val value: String,
    ) : ImageWorkbenchIntent

    data class ChangeOutputNameSuffix(
        val value: String,
    ) : ImageWorkbenchIntent
}
