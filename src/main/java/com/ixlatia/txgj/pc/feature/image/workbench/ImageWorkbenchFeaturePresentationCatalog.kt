package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature

/**
 * Static presentation facts for each [AppFeature], built once on first use.
 */
object ImageWorkbenchFeaturePresentationCatalog {

    /**
     * Must stay lazy: the feature sets below are initialised after this property, so building the
     * map eagerly would read them before they exist. The map has an entry for every AppFeature.
     */
    private val catalog by lazy {
        AppFeature.entries.associateWith { feature ->
            buildPresentation(feature)
        }
    }

    fun forFeature(feature: AppFeature): ImageWorkbenchFeaturePresentation {
        // getValue cannot throw here, because the map was built from AppFeature.entries.
        return catalog.getValue(feature)
    }

    /**
     * CHANGE_SIZE, IMAGE_WATERMARK and PDF_TO_IMAGE are also fixed features, so they show
     * inspector chrome but get no title actions.
     */
    private val InspectorChromeOwners = setOf(
        AppFeature.CHANGE_SIZE,
        AppFeature.IMAGE_WATERMARK,
        AppFeature.TEXT_EXTRACT,
        AppFeature.EXIF_INFO,
        AppFeature.PDF_TO_IMAGE,
    )

    private val FixedInspectorFeatures = setOf(
        AppFeature.CHANGE_SIZE,
        AppFeature.IMAGE_TO_PDF,
        AppFeature.PDF_TO_IMAGE,
        AppFeature.IMAGE_WATERMARK,
        AppFeature.IMAGE_PRINT,
    )

    private fun buildPresentation(feature: AppFeature): ImageWorkbenchFeaturePresentation {
        val inspector = inspectorPresentation(feature)
        val resultKind = resultKind(feature)
        // Only the colour picker and text extraction flag image read failures explicitly.
        val explicitImageReadFailure = feature == AppFeature.IMAGE_COLOR_PICKER ||
            feature == AppFeature.TEXT_EXTRACT
        val fileTrackMode = feature == AppFeature.PDF_TO_IMAGE
        val usesWorkspaceImageFocus = feature == AppFeature.IMAGE_PRINT
        val processing = ImageWorkbenchProcessingPresentation(
            cancellationMessage = if (feature == AppFeature.IMAGE_PRINT) "已取消打印" else "已取消处理",
        )
        val save = ImageWorkbenchSavePresentation(
            sourceMode = when (feature) {
                // PDF_TO_IMAGE saves its processed sources, and every other feature saves its
                // export sources.
                AppFeature.IMAGE_PRINT -> ImageWorkbenchLocalSaveSourceMode.OriginalSourceWhenSingleResult
                AppFeature.PDF_TO_IMAGE -> ImageWorkbenchLocalSaveSourceMode.ProcessedSources
                else -> ImageWorkbenchLocalSaveSourceMode.ExportSources
            },
            destinationName = if (
                feature == AppFeature.IMAGE_COLLAGE ||
                feature == AppFeature.IMAGE_FILTER
            ) {
                "相册"
            } else {
                "本地"
            },
            failureMessage = if (
                feature == AppFeature.IMAGE_CROP ||
                feature == AppFeature.CIRCLE_IMAGE
            ) {
                "保存图片失败"
            } else {
                // Null means no feature-specific failure label; only crop and circle carry one.
                null
            },
        )
        return ImageWorkbenchFeaturePresentation(
            inspector = inspector,
            resultKind = resultKind,
            explicitImageReadFailure = explicitImageReadFailure,
            fileTrackMode = fileTrackMode,
            usesWorkspaceImageFocus = usesWorkspaceImageFocus,
            processing = processing,
            save = save,
        )
    }

    private fun inspectorPresentation(feature: AppFeature): ImageWorkbenchInspectorPresentation {
        return ImageWorkbenchInspectorPresentation(
            ownsChrome = feature in InspectorChromeOwners,
            // Fixed inspectors scroll inside their own panel, so the host gives them its height.
            scrollable = feature !in FixedInspectorFeatures,
            fillAvailableHeight = feature in FixedInspectorFeatures,
            panelLabel = when (feature) {
                AppFeature.IMAGE_PRINT -> "打印信息"
                AppFeature.EXIF_INFO -> "图片信息"
                AppFeature.IMAGE_COLOR_PICKER -> "取色结果"
                else -> "调整参数"
            },
            primaryActionIcon = when (feature) {
                AppFeature.IMAGE_PRINT -> ImageWorkbenchPrimaryActionIcon.Print
                AppFeature.EXIF_INFO -> ImageWorkbenchPrimaryActionIcon.Copy
                AppFeature.IMAGE_COLOR_PICKER -> ImageWorkbenchPrimaryActionIcon.Copy
                // Every feature not listed in this when, including print, EXIF and colour picker's
                // neighbours, falls to Play.
                AppFeature.FORMAT_CONVERT,
                AppFeature.CHANGE_DPI,
                AppFeature.COMPRESSION,
                AppFeature.CHANGE_FILENAME,
                AppFeature.TEXT_EXTRACT -> ImageWorkbenchPrimaryActionIcon.Save
                else -> ImageWorkbenchPrimaryActionIcon.Play
            },
            switchesGifTimelineOnInteraction = feature == AppFeature.GIF_MAKER,
        )
    }

    private fun resultKind(feature: AppFeature): ImageWorkbenchResultKind {
        // Features without a case here, such as CHANGE_DPI or COMPRESSION, fall back to Default.
        return when (feature) {
            AppFeature.IMAGE_CROP -> ImageWorkbenchResultKind.Crop
            AppFeature.CIRCLE_IMAGE -> ImageWorkbenchResultKind.Circle
            AppFeature.IMAGE_COLLAGE -> ImageWorkbenchResultKind.Collage
            AppFeature.IMAGE_FILTER -> ImageWorkbenchResultKind.Filter
            AppFeature.IMAGE_WATERMARK -> ImageWorkbenchResultKind.Watermark
            AppFeature.PDF_TO_IMAGE -> ImageWorkbenchResultKind.PdfToImage
            AppFeature.TEXT_EXTRACT -> ImageWorkbenchResultKind.TextExtract
            AppFeature.TEXT_TO_IMAGE -> ImageWorkbenchResultKind.TextToImage
            AppFeature.GIF_MAKER -> ImageWorkbenchResultKind.Gif
            AppFeature.IMAGE_PRINT -> ImageWorkbenchResultKind.Print
            AppFeature.IMAGE_TO_PDF -> ImageWorkbenchResultKind.ImageToPdf
            else -> ImageWorkbenchResultKind.Default
        }
    }
}
