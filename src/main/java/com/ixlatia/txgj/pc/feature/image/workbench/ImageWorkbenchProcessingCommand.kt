/*
 * Bundles one processing run's inputs: source files, feature session, context, definition, a
 * shared plan and an optional per-source configuration.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

internal data class ImageWorkbenchProcessingCommand(
    val files: List<File>,
    val featureState: ImageFeatureSession,
    val context: ImageWorkbenchContext,
    val definition: ImageWorkbenchFeatureDefinition,
    val perSourceProcessing: PerSourceProcessingConfiguration?,
    val plan: ImageWorkbenchProcessPlan,
)
