/*
 * Renders the image-to-PDF preview as a vertically scrolling column of white paper sheets, one per
 * available source file, each showing its image inset by the configured margin. Aspect ratios are
 * read on the IO dispatcher. An effect keyed on the files, the selection, the page mode, the page
 * index, the paper size, the margin and those ratios then asks the session to rebuild its print
 * pages and item rects. Sheet size comes from fitPresetCanvas with the zoom passed in, and Ctrl
 * plus wheel reports a new zoom through the callback. Clicking a sheet or its image focuses that
 * item and selects the file, while a click that reaches the background clears both page and item
 * focus.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.image.ImagePrintPaperSize
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Vertical space between consecutive sheets in the column.
 */
private val PrintPaperPageGap = 28.dp
/**
 * Used when the parent gives an infinite or zero maximum height, so the scrolling viewport still
 * gets a finite height.
 */
private val PrintPaperFallbackViewportHeight = 720.dp

@Composable
internal fun ImageToPdfWorkspaceCanvas(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    cropSession: ImageWorkbenchCropSession,
    actions: ImageWorkbenchActions,
    paperZoom: Float,
    onPaperZoomChange: (Float) -> Unit,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val files = context.availableSourceFiles
    // Both remember and produceState are keyed on this list, so the paths and aspect ratios are
    // recomputed only when it changes.
    val fileIdentities = files.map { it.contentVersion }
    // These paths are one of the keys of the page and rect effect below.
    val filePaths = remember(fileIdentities) { fileIdentities.map { it.absolutePath } }
    // The map starts empty, so the first run of the rect effect passes null ratios. When the IO
    // read finishes, the new map is itself a key and re-runs that effect with real ratios.
    val aspectRatios by produceState(initialValue = emptyMap<String, Float>(), fileIdentities) {
        value = withContext(Dispatchers.IO) {
            files.associate { file -> file.absolutePath to file.readPrintItemAspectRatio() }
        }
    }
    val paperSpec = state.printPaperSpec()
    val canvasScrollState = rememberScrollState()
    // Only used as an effect key, so moving to another page re-runs the page and rect setup.
    val currentPageIndex = state.currentPrintPageIndex(files.size)
    // Only this exact mode string counts; any other or missing value gives false.
    val prepareSelectedPage = state.selectedValues["printPageMode"] == "SINGLE_IMAGE_PAGE"
    val marginValue = state.imageToPdfMarginText()
    // Survives recomposition but not leaving the composition, so the hint plays again after the
    // canvas is recreated.
    var hasShownSinglePaperScrollHint by remember { mutableStateOf(false) }
    val selectedFilePath = context.selectedFile?.absolutePath
    // The pointerInput(Unit) loop below never restarts. This state lets it read the latest zoom; a
    // plain capture would keep computing every wheel step from the first zoom.
    val currentPaperZoom by rememberUpdatedState(paperZoom)

    LaunchedEffect(
        filePaths,
        selectedFilePath,
        prepareSelectedPage,
        currentPageIndex,
        paperSpec.widthMm,
        paperSpec.heightMm,
        marginValue,
        aspectRatios,
    ) {
        // Pages are ensured first, and then every file gets its item rect. Index 0 with source
        // count 1 treats each file as the only item on its own sheet, and the ratio is null until
        // the IO read lands.
        state.ensurePrintPages(files, context.selectedFile)
        files.forEach { file ->
            state.ensurePrintItemRect(
                file = file,
                index = 0,
                sourceCount = 1,
                imageAspectRatio = aspectRatios[file.absolutePath],
            )
        }
    }

    // Once per session, scroll down a little and back to hint that more pages follow.
    LaunchedEffect(files.size, paperSpec.widthMm, paperSpec.heightMm) {
        // With fewer than two sheets there is nothing to hint at. Resetting the flag lets the hint
        // play once the list grows to two.
        if (files.size < 2) {
            hasShownSinglePaperScrollHint = false
            return@LaunchedEffect
        }
        if (hasShownSinglePaperScrollHint) return@LaunchedEffect
        hasShownSinglePaperScrollHint = true
        // Gives the new sheets time to be measured before the scroll range is read.
        delay(260L)
        var attempts = 0
        val initialScrollValue = canvasScrollState.value
        // Wait until the pages have been laid out and the content became scrollable.
        while (
            canvasScrollState.maxValue <= initialScrollValue &&
            attempts < 10
        ) {
            // Polls at most 10 times at 120 ms, so the wait is about 1.2 s beyond the first 260 ms
            // delay.
            delay(120L)
            attempts += 1
        }
        // For example, start 0 with max 1500 gives 260, and start 0 with max 100 gives 100.
        val targetScrollValue = paperHeightPxForHint(
            maxScroll = canvasScrollState.maxValue,
            startScroll = initialScrollValue,
        )
        // Content that never became scrollable skips the animation.
        if (targetScrollValue <= initialScrollValue) return@LaunchedEffect
        canvasScrollState.animateScrollTo(
            value = targetScrollValue,
            animationSpec = tween(durationMillis = 900),
        )
        // A short pause at the lower point before returning exactly to where the user was.
        delay(260L)
        canvasScrollState.animateScrollTo(
            value = initialScrollValue,
            animationSpec = tween(durationMillis = 760),
        )
    }
    BoxWithConstraints(
        modifier = modifier.background(colors.surfaceContainer),
        contentAlignment = Alignment.TopCenter,
    ) {
        val density = LocalDensity.current
        // Measured in pixels because fitPresetCanvas and the item placement work in pixels.
        val availableWidth = with(density) { maxWidth.toPx() }
        val availableHeight = with(density) { maxHeight.toPx() }
        val viewportPadding = with(density) { tokens.layout.dialogPadding.toPx() }
        // The returned pixel size is used both for the sheet size in dp and for placing the image
        // rect inside each sheet.
        val paperFrame = fitPresetCanvas(
            availableWidth,
            availableHeight,
            viewportPadding,
            paperSpec.widthMm.toFloat(),
            paperSpec.heightMm.toFloat(),
            paperZoom,
        )
        val paperWidthPx = paperFrame.widthPx
        val paperHeightPx = paperFrame.heightPx
        val paperWidth = with(density) { paperWidthPx.toDp() }
        val paperHeight = with(density) { paperHeightPx.toDp() }
        // isFinite rules out an unbounded height constraint before it is used as the viewport
        // height.
        val viewportHeight = if (maxHeight.value.isFinite() && maxHeight > 0.dp) {
            maxHeight
        } else {
            PrintPaperFallbackViewportHeight
        }
        // Remembered so the background clickable keeps the same source across recompositions; with
        // indication null there is no ripple.
        val interactionSource = remember { MutableInteractionSource() }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(viewportHeight)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) {
                    // Reached only by clicks that no sheet handles, so clicking the grey area
                    // between or beside sheets removes all focus.
                    state.clearPrintItemFocus()
                    state.clearPrintPageFocus()
                }
                .pointerInput(Unit) {
                    // Runs for the life of the modifier and handles only scroll events with Ctrl
                    // held; every other event is left untouched.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Main)
                            val shouldHandle =
                                event.type == PointerEventType.Scroll && event.keyboardModifiers.isCtrlPressed
                            // Takes the vertical delta of the first change that has one; zero
                            // deltas count as no scroll.
                            val scrollDelta = event.changes.firstNotNullOfOrNull { change ->
                                change.scrollDelta.y.takeIf { it != 0f }
                            }
                            if (shouldHandle && scrollDelta != null) {
                                // Consumed so handlers that respect consumption do not also treat
                                // this wheel step as a scroll.
                                event.changes.forEach { it.consume() }
                                // The zoom is only reported; the sheets resize when the caller
                                // passes the new paperZoom back in.
                                onPaperZoomChange(
                                    nextPrintPaperZoomForWheel(
                                        paperZoom = currentPaperZoom,
                                        wheelDelta = scrollDelta,
                                    ),
                                )
                            }
                        }
                    }
                }
                .verticalScroll(canvasScrollState)
                .padding(tokens.layout.dialogPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(PrintPaperPageGap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Every sheet shares the same paper size, and only the file differs.
                files.forEach { file ->
                    PrintPaperSurface(
                        paperWidth = paperWidth,
                        paperHeight = paperHeight,
                        state = state,
                        actions = actions,
                        colors = colors,
                        tokens = tokens,
                        paperSpec = paperSpec,
                        cropSession = cropSession,
                        paperWidthPx = paperWidthPx,
                        paperHeightPx = paperHeightPx,
                        file = file,
                    )
                }
            }
        }
    }
}

// Scroll target for the hint: at most 260 px below the start, never past the end.
private fun paperHeightPxForHint(maxScroll: Int, startScroll: Int): Int {
    // A negative remaining range clamps to 0, which returns startScroll itself, and the caller
    // then skips the animation.
    return startScroll + minOf(maxOf(maxScroll - startScroll, 0), 260)
}

/**
 * Places one image inside a sheet from a rect given as fractions of the paper width and height.
 */
@Composable
private fun ImagePrintPaperItem(
    file: File,
    committedBitmap: ImageBitmap?,
    isFocused: Boolean,
    rect: PrintItemRect,
    paperWidthPx: Float,
    paperHeightPx: Float,
    imageContentScale: ContentScale,
    onClick: () -> Unit,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // A committed crop bitmap takes precedence over the file on disk. If neither is available yet,
    // the white surface is drawn without an image.
    val imageBitmap = committedBitmap ?: rememberFileImageBitmap(file)
    // Fractions become pixels, e.g. x 0.0476 on a 595 px sheet gives 28.
    val left = (rect.x * paperWidthPx).roundToInt()
    val top = (rect.y * paperHeightPx).roundToInt()
    // Clamped to at least 1 px so a tiny rect still has a size.
    val width = (rect.width * paperWidthPx).roundToInt().coerceAtLeast(1)
    val height = (rect.height * paperHeightPx).roundToInt().coerceAtLeast(1)
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .offset { IntOffset(left, top) }
            .size(width = with(density) { width.toDp() }, height = with(density) { height.toDp() }),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onClick),
            shape = MaterialTheme.shapes.extraSmall,
            color = Color.White,
            shadowElevation = if (isFocused) tokens.layout.featureCardDescriptionGap else 0.dp,
            border = androidx.compose.foundation.BorderStroke(
                width = if (isFocused) {
                    tokens.layout.editorActiveCropFrameStrokeWidth
                } else {
                    tokens.layout.editorCropperBorderWidth
                },
                color = if (isFocused) {
                    colors.primary
                } else {
                    colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)
                },
            ),
        ) {
            if (imageBitmap != null) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = file.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = imageContentScale,
                )
            }
        }
    }
}

/**
 * Draws one sheet at the fitted size and lays its single image inside the margin rect.
 */
@Composable
private fun PrintPaperSurface(
    paperWidth: Dp,
    paperHeight: Dp,
    state: PresetImageFeatureSession,
    actions: ImageWorkbenchActions,
    colors: ColorScheme,
    tokens: TxgjPcTokens,
    paperSpec: ImagePrintPaperSize,
    cropSession: ImageWorkbenchCropSession,
    paperWidthPx: Float,
    paperHeightPx: Float,
    file: File,
) {
    Surface(
        modifier = Modifier
            .size(width = paperWidth, height = paperHeight)
            .clickable { selectPrintItem(state, actions, file) },
        shape = MaterialTheme.shapes.extraSmall,
        color = Color.White,
        contentColor = colors.onSurface,
        shadowElevation = tokens.layout.dialogEntryGap,
        border = androidx.compose.foundation.BorderStroke(
            tokens.layout.editorCropperBorderWidth,
            colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
        ),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            val marginMm = state.imageToPdfMarginMm()
            // Margins as fractions of the paper size, capped so the item keeps some area.
            val horizontalMargin = (marginMm / paperSpec.widthMm.toFloat()).coerceIn(0f, 0.45f)
            val verticalMargin = (marginMm / paperSpec.heightMm.toFloat()).coerceIn(0f, 0.45f)
            val rect = PrintItemRect(
                x = horizontalMargin,
                y = verticalMargin,
                width = 1f - horizontalMargin * 2,
                height = 1f - verticalMargin * 2,
            )
            // Read on every composition, so a newly committed crop replaces the file image on this
            // sheet.
            val committedBitmap = cropSession.committedCropBitmap(file)
            ImagePrintPaperItem(
                file = file,
                committedBitmap = committedBitmap,
                isFocused = state.isPrintItemFocused(file),
                rect = rect,
                paperWidthPx = paperWidthPx,
                paperHeightPx = paperHeightPx,
                imageContentScale = if (state.imageToPdfFitMode() == "cover") {
                    ContentScale.Crop
                } else {
                    ContentScale.Fit
                },
                onClick = { selectPrintItem(state, actions, file) },
            )
        }
    }
}

/**
 * Clears page focus before focusing the item, then selects the file in the workbench. The new
 * selected file is a key of the page and rect effect, so that effect runs again.
 */
private fun selectPrintItem(
    state: PresetImageFeatureSession,
    actions: ImageWorkbenchActions,
    file: File,
) {
    state.clearPrintPageFocus()
    state.focusPrintItem(file)
    actions.onSelectFile(file)
}

/**
 * Each wheel step scales the paper by 1.12, and scrolling down (positive delta) zooms out. The
 * delta is capped at ±4 and the result stays within 0.45–3.0, like the other canvas wheel zoom.
 */
internal fun nextPrintPaperZoomForWheel(paperZoom: Float, wheelDelta: Float): Float =
    (paperZoom * 1.12f.pow(-wheelDelta.coerceIn(-4f, 4f))).coerceIn(0.45f, 3.0f)
