/*
 * Builds the string parameter map for five image operations from a preset session, falling back to
 * fixed defaults when a value is missing. Each contributor reads the session's selected and typed
 * values, and sometimes the workbench context, then writes its keys and an output format through
 * putOutputFormat. The print contributor also works out which page each source file lands on and
 * which slot it fills there. The default paper sizes are formatted once, when the file loads, by
 * printPaperNumberText.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.CollageLayout
import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import java.io.File

/**
 * Contributors are looked up by operation, and only these five operations have an entry in this
 * map.
 */
internal val layoutPresetImageParameterContributors: Map<ImageFeatureOperation, PresetImageParameterContributor> =
    mapOf(
        ImageFeatureOperation.ImageCollage to ::putImageCollageParameters,
        ImageFeatureOperation.PhotoSheet to ::putPhotoSheetParameters,
        ImageFeatureOperation.ImagePrint to ::putImagePrintParameters,
        ImageFeatureOperation.ImageToPdf to ::putImageToPdfParameters,
        ImageFeatureOperation.PdfToImage to ::putPdfToImageParameters
    )

private fun putImageCollageParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    val mode = state.selectedValues["selectedMode"] ?: "TemplateCollage"
    // The ratio is read into a local so that its "square" default also reaches the template lookup
    // below.
    val ratioId = state.selectedValues["selectedRatioId"] ?: "square"
    parameters["selectedMode"] = mode
    parameters["selectedRatioId"] = ratioId
    // CollageLayout picks the template id from the stored id, the ratio and the workbench output
    // count.
    parameters["selectedTemplateId"] = CollageLayout.resolveTemplateId(
        state.selectedValues["selectedTemplateId"],
        ratioId,
        context.outputCount
    )
    parameters["selectedStitchDirection"] = state.selectedValues["selectedStitchDirection"]
        ?: "Vertical"
    parameters["selectedStitchSizeMode"] = state.selectedValues["selectedStitchSizeMode"]
        ?: "MaxAlign"
    parameters["gapValue"] = state.collageGapPx().toString()
    parameters["borderValue"] = state.collageBorderPx().toString()
    parameters.putOutputFormat("jpg")
}

private fun putPhotoSheetParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    val targetDpi = state.positiveIntText("dpiText") ?: 300
    val targetSize = state.photoSheetTargetSize()
    val targetSizeCm = state.photoSheetTargetPhysicalSizeCm()
    parameters["photoWidth"] = targetSize.width.toString()
    parameters["photoHeight"] = targetSize.height.toString()
    // Centimetres become millimetres by multiplying by 10, and Double.toString keeps the decimal
    // point, so 3.5 cm is written as "35.0".
    parameters["photoWidthMm"] = (targetSizeCm.first * 10.0).toString()
    parameters["photoHeightMm"] = (targetSizeCm.second * 10.0).toString()
    parameters["photoSheetPaperSize"] =
        state.selectedValues["selectedPaperSize"] ?: "\u4e94\u5bf8"
    // A custom paper size that is missing or not positive becomes 0.0 and is written as "0.0"
    // rather than being left out.
    parameters["photoSheetPaperWidthMm"] =
        ((state.positiveDoubleText("customPaperWidthCm") ?: 0.0) * 10.0).toString()
    parameters["photoSheetPaperHeightMm"] =
        ((state.positiveDoubleText("customPaperHeightCm") ?: 0.0) * 10.0).toString()
    parameters["photoSheetOrientation"] = state.selectedValues["orientation"]
        ?: "1"
    parameters["photoSheetDpi"] = targetDpi.toString()
    // The same DPI is written under two keys, and it defaults to 300 when the text is absent or
    // not a positive integer.
    parameters["dpi"] = targetDpi.toString()
    // orEmpty().ifBlank applies the default both when the key is missing and when the text is
    // empty or only whitespace.
    parameters["photoSheetMarginMm"] = state.textValues["marginMmText"].orEmpty().ifBlank { "1.5" }
    parameters["photoSheetShowCutLines"] =
        (state.selectedValues["showLineOptions"] ?: "false").lowercase()
    parameters["photoSheetLineMarginMm"] =
        state.textValues["lineMarginMmText"].orEmpty().ifBlank { "0.5" }
    parameters["photoSheetLineStyle"] =
        state.selectedValues["lineStyle"] ?: "DASHED"
    parameters["photoSheetLineColor"] =
        state.textValues["lineColor"].orEmpty().ifBlank { "#AAAAAA" }
    parameters["photoSheetCopies"] = state.photoSheetRequestedCopies().toString()
    parameters.putOutputFormat("jpg")
    parameters["quality"] = maximumImageQualityText
}

private fun putImagePrintParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    // Printing is always routed through the system printer, whatever the session holds.
    parameters["printUseSystem"] = "true"
    parameters["printPrinterName"] = state.selectedValues["printPrinterName"]
        .orEmpty()
    parameters["printColorMode"] = state.selectedValues["printColorMode"]
        ?: "COLOR"
    parameters.putOutputFormat("pdf")
    parameters["printPaperPreset"] = state.selectedValues["printPaperPreset"] ?: "A4"
    parameters["printOrientation"] = state.selectedValues["printOrientation"]
        ?: "AUTO"
    parameters["printPaperWidthMm"] = state.textValues["printPaperWidthMm"].orEmpty()
        .ifBlank { PrintDefaultPaperWidthMm }
    parameters["printPaperHeightMm"] = state.textValues["printPaperHeightMm"].orEmpty()
        .ifBlank { PrintDefaultPaperHeightMm }
    parameters["printCopies"] = (state.positiveIntText("printCopies") ?: 1).toString()
    parameters["printMarginMm"] = state.textValues["printMarginMm"].orEmpty().ifBlank { "5" }
    // Sources are placed one per page only when the page mode is exactly "SINGLE_IMAGE_PAGE".
    state.putPrintLayoutParameters(
        parameters = parameters,
        sources = context.availableSourceFiles,
        oneSourcePerPage = state.selectedValues["printPageMode"] == "SINGLE_IMAGE_PAGE"
    )
}

private fun putImageToPdfParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    val paperSpec = state.printPaperSpec()
    // All images go into a single multi-page PDF, with the page size taken from the session's
    // print paper spec.
    parameters["pdfOutputMode"] = "multi_page_file"
    parameters.putOutputFormat("pdf")
    parameters["pdfPageWidth"] = paperSpec.widthMm.toString()
    parameters["pdfPageHeight"] = paperSpec.heightMm.toString()
    parameters["pdfMarginMm"] = state.imageToPdfMarginMm().toString()
    parameters["pdfFitMode"] = state.imageToPdfFitMode()
}

private fun putPdfToImageParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    parameters.putOutputFormat(state.pdfToImageFormat())
    // PDF pages are rendered at a fixed quality of "0.95", unlike the photo sheet, which uses
    // maximumImageQualityText.
    parameters["quality"] = "0.95"
    parameters["pdfLongEdgePx"] = state.pdfToImageLongEdgePx().toString()
}

private fun PresetImageFeatureSession.putPrintLayoutParameters(
    parameters: MutableMap<String, String>,
    sources: List<File>,
    oneSourcePerPage: Boolean
) {
    // In single-page mode source i goes on page i. Otherwise printPageIndex chooses the page, so
    // several sources can share one page.
    val usedPageIndexes = if (oneSourcePerPage) {
        sources.indices.toList()
    } else {
        sources.mapIndexed { sourceIndex, file ->
            this.printPageIndex(file, sourceIndex, sources.size)
        }
    }
    // The slot cursor counts, in source order, how many sources have already been placed on each
    // page. For example, pages [0,0,1] give slots 0,1,0 with per-page counts 2,2,1.
    val slotCursorByPage = mutableMapOf<Int, Int>()
    val perPageCountByPage = usedPageIndexes.groupingBy { it }.eachCount()
    // The rects joined by ";" and the page indexes joined by "," are both in source order, so the
    // i-th rect pairs with the i-th page index.
    parameters["printItemRects"] = sources.mapIndexed { sourceIndex, file ->
        val pageIndex = usedPageIndexes[sourceIndex]
        val slotIndex = slotCursorByPage.getOrDefault(pageIndex, 0)
        slotCursorByPage[pageIndex] = slotIndex + 1
        val perPageCount = perPageCountByPage.getValue(pageIndex)
        this.printRectParameter(file, slotIndex, perPageCount)
    }.joinToString(";")
    parameters["printPageIndexes"] = usedPageIndexes.joinToString(",")
    val pageCount = if (oneSourcePerPage) {
        // coerceAtLeast(1) reports one page even when there are no sources.
        sources.size.coerceAtLeast(1)
    } else {
        this.printPageCount(sources.size)
    }
    parameters["printPageCount"] = pageCount.toString()
}

/**
 * Whole values are written without a fraction, so 210.0 becomes "210", while 210.5 stays "210.5".
 */
private fun printPaperNumberText(value: Double): String {
    val truncated = value.toInt()
    return if (value == truncated.toDouble()) {
        truncated.toString()
    } else {
        value.toString()
    }
}

/**
 * These values are the fallbacks used when the printPaperWidthMm or printPaperHeightMm text is
 * blank.
 */
private val PrintDefaultPaperWidthMm = printPaperNumberText(210.0)
private val PrintDefaultPaperHeightMm = printPaperNumberText(297.0)
