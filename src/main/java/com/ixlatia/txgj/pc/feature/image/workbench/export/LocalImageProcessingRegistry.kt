/*
 * Maps each image operation to how a local run groups its sources and names its outputs, and
 * decides whether a feature gets a processing record right after that run. LocalImageProcessor
 * calls behaviorFor to pick a batch mode from the first source's plan. It calls
 * shouldPersistProcessingRecord once processing ends, before writing any record.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.requiresLocalFeatureConsumption

/**
 * Immutable local-processing table: one [LocalImageOperationBehavior] per
 * [ImageFeatureOperation], plus the features whose processing record is
 * written later rather than right after local processing.
 */
object LocalImageProcessingRegistry {
    /**
     * Built once over every ImageFeatureOperation entry, so the getValue lookup in behaviorFor
     * cannot miss. Operations not listed fall to the default behavior.
     */
    private val operationBehaviors: Map<ImageFeatureOperation, LocalImageOperationBehavior> =
        ImageFeatureOperation.entries.associateWith { operation ->
            when (operation) {
                ImageFeatureOperation.ChangeFilename -> LocalImageOperationBehavior(
                    perSourceOutputNaming = LocalOutputNaming.ProcessedFileName,
                )

                ImageFeatureOperation.CircleImage -> LocalImageOperationBehavior(
                    perSourceOutputNaming = LocalOutputNaming.CircleImage,
                )

                ImageFeatureOperation.ImageFilter -> LocalImageOperationBehavior(
                    perSourceOutputNaming = LocalOutputNaming.ImageFilter,
                )

                ImageFeatureOperation.TextExtract -> LocalImageOperationBehavior(
                    perSourceOutputNaming = LocalOutputNaming.TextExtract,
                )

                ImageFeatureOperation.ImageWatermark -> LocalImageOperationBehavior(
                    perSourceOutputNaming = LocalOutputNaming.ImageWatermark,
                )

                // Collage sets only a shared batch mode. It keeps the default naming fields,
                // unlike GifMaker below, which also sets a batch-level naming rule.
                ImageFeatureOperation.ImageCollage -> LocalImageOperationBehavior(
                    batchMode = LocalImageBatchMode.SharedOutput,
                )

                ImageFeatureOperation.GifMaker -> LocalImageOperationBehavior(
                    batchMode = LocalImageBatchMode.SharedOutput,
                    batchOutputNaming = LocalOutputNaming.ProcessedFileName,
                )

                ImageFeatureOperation.ImagePrint -> LocalImageOperationBehavior(
                    batchMode = LocalImageBatchMode.SingleOutput,
                )

                // ImageToPdf keeps the default batch mode here. behaviorFor alone moves it to
                // SharedOutput for the multi-page mode.
                ImageFeatureOperation.ImageToPdf -> LocalImageOperationBehavior(
                    batchOutputNaming = LocalOutputNaming.ProcessedFileName,
                )

                ImageFeatureOperation.PdfToImage -> LocalImageOperationBehavior(
                    batchMode = LocalImageBatchMode.PdfPages,
                )

                else -> LocalImageOperationBehavior()
            }
        }

    /**
     * Features in this set return false from shouldPersistProcessingRecord, so LocalImageProcessor
     * writes no record for them.
     */
    private val deferredRecordFeatures = setOf(
        AppFeature.TEXT_EXTRACT,
        AppFeature.IMAGE_WATERMARK,
        AppFeature.GIF_MAKER,
        AppFeature.IMAGE_TO_PDF,
        AppFeature.PDF_TO_IMAGE,
        AppFeature.CIRCLE_IMAGE,
        AppFeature.IMAGE_COLLAGE,
        AppFeature.IMAGE_FILTER,
        AppFeature.IMAGE_CROP,
    )

    fun behaviorFor(plan: ImageWorkbenchProcessPlan.CropThenImageEnginePlan): LocalImageOperationBehavior {
        val base = operationBehaviors.getValue(plan.operation)
        // The "multi_page_file" PDF mode writes one PDF for all sources, so it
        // joins the SharedOutput batch family; this depends on a plan parameter,
        // not on the operation alone, so it is not part of the table.
        if (plan.operation == ImageFeatureOperation.ImageToPdf &&
            plan.parameters["pdfOutputMode"] == "multi_page_file"
        ) {
            // copy leaves the naming fields of the table entry as they are and changes only the
            // batch mode.
            return base.copy(batchMode = LocalImageBatchMode.SharedOutput)
        }
        return base
    }

    /**
     * Both tests must pass. For example, IMAGE_CROP is in the deferred set and gets false even
     * when it needs no local feature consumption.
     */
    fun shouldPersistProcessingRecord(feature: AppFeature): Boolean =
        !feature.requiresLocalFeatureConsumption && feature !in deferredRecordFeatures
}
