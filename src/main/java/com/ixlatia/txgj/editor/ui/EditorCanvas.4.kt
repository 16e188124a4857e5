package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.EditorSnapshot
import kotlin.math.max

/**
 * A blank label yields just the title; label "B" with title "Brush" gives "B Brush".
 */
private fun shortcutHint(
    shortcuts: EditorShortcuts,
    action: EditorShortcutAction,
    title: String
): String = shortcuts.label(action).takeIf { it.isNotBlank() }?.let { "$it $title" } ?: title

private fun ignoreCommand(@Suppress("UNUSED_PARAMETER") command: EditorCommand) = Unit

private fun DisposableEffectScope.attachCanvasInput(
    canvasInput: EditorCanvasInput
): DisposableEffectResult {
    canvasInput.attach()
    // Each attach is paired with a detach when the effect leaves composition.
    return onDispose { canvasInput.detach() }
}

private fun requestCanvasFocus(
    focus: FocusRequester,
    latestInputEnabled: State<Boolean>,
    latestClearPreview: State<() -> Unit>
): Boolean {
    // With input disabled the preview is left untouched and false is returned without requesting
    // focus.
    if (!latestInputEnabled.value) return false
    latestClearPreview.value.invoke()
    return focus.requestFocus(FocusDirection.Enter)
}

private fun DisposableEffectScope.registerCanvasFocusEffect(
    tools: EditorToolState,
    focus: FocusRequester,
    latestInputEnabled: State<Boolean>,
    latestClearPreview: State<() -> Unit>
): DisposableEffectResult {
    // The State holders are read when the callback runs, so it sees the current enabled flag and
    // clear action, not values from registration.
    val unregister = tools.registerCanvasFocus(focus) {
        requestCanvasFocus(
            focus = focus,
            latestInputEnabled = latestInputEnabled,
            latestClearPreview = latestClearPreview
        )
    }
    return onDispose { unregister() }
}

private fun onCanvasLayout(
    tools: EditorToolState,
    viewport: MutableState<IntSize>,
    size: IntSize
) {
    // Read before the viewport is stored; fitRequest is bumped only on the first layout for this
    // tools state, so later resizes keep the current zoom.
    val firstLayout = !tools.viewportInitialized
    viewport.value = size
    if (firstLayout) {
        tools.viewportInitialized = true
        tools.fitRequest += 1
    }
}

private fun onCanvasFocusChanged(
    tools: EditorToolState,
    canvasInput: EditorCanvasInput,
    inputEnabled: Boolean,
    spaceHeld: MutableState<Boolean>,
    altHeld: MutableState<Boolean>,
    cancelGesture: MutableState<Boolean>,
    points: MutableState<List<Offset>>,
    movingBounds: MutableState<Rect?>,
    latestClearPreview: State<() -> Unit>,
    focusState: FocusState
) {
    tools.canvasFocused = focusState.isFocused
    // tools.canvasFocused follows raw focus, while the input handler counts as focused only when
    // input is also enabled.
    canvasInput.canvasFocused = focusState.isFocused && inputEnabled
    // Losing keyboard focus must make temporary modifiers and in-progress previews inert.
    if (!focusState.isFocused) {
        spaceHeld.value = false
        altHeld.value = false
        cancelGesture.value = true
        points.value = emptyList()
        movingBounds.value = null
        tools.cropGestureBounds = null
        latestClearPreview.value.invoke()
    }
}

private fun DrawScope.drawCanvasContent(
    canvasBackground: Color,
    snapshot: EditorSnapshot,
    tools: EditorToolState,
    imageOrigin: Offset,
    displayDensity: Float,
    brush: Boolean,
    overDocument: Boolean,
    documentBorder: Color,
    displaySettings: EditorDisplaySettings,
    image: ImageBitmap?,
    transientPreview: EditorPreview?,
    viewport: MutableState<IntSize>,
    antsPhase: MutableState<Float>,
    points: MutableState<List<Offset>>,
    isPanning: MutableState<Boolean>,
    gestureLayer: MutableState<EditorLayer?>,
    movingBounds: MutableState<Rect?>,
    pointer: MutableState<Offset?>
) {
    drawRect(canvasBackground)
    // Screen-pixel size of the document; 800x600 at zoom 2 gives 1600x1200.
    val zoomedSize = Size(
        width = snapshot.width * tools.zoom,
        height = snapshot.height * tools.zoom
    )

    drawEditorDocumentShadow(
        scope = this,
        imageOrigin = imageOrigin,
        size = zoomedSize,
        displayDensity = displayDensity
    )

    // Overlay stroke scale for drawing in document coordinates.
    val measurementScale = tools.zoom / displayDensity
    // Translation is applied before scaling with a zero pivot, so document point (x, y) lands at
    // imageOrigin + (x, y) * zoom; at zoom 2 with origin (10, 20), point (5, 5) draws at (20, 30).
    withTransform({
        translate(left = imageOrigin.x, top = imageOrigin.y)
        scale(tools.zoom, tools.zoom, pivot = Offset.Zero)
    }) {
        withTransform({
            // The clip is in document units after scaling, so the checkerboard, image and overlays
            // stop at the document edge.
            clipRect(
                left = 0f,
                top = 0f,
                right = snapshot.width.toFloat(),
                bottom = snapshot.height.toFloat(),
                clipOp = ClipOp.Intersect
            )
        }) {
            drawEditorCheckerboard(
                scope = this,
                snapshot = snapshot,
                imageOrigin = imageOrigin,
                zoom = tools.zoom,
                viewportSize = viewport.value,
                displayDensity = displayDensity,
                settings = displaySettings
            )
            image?.let {
                // dstSize stretches the bitmap to the document size whatever its pixel size.
                drawImage(
                    image = it,
                    dstSize = IntSize(
                        width = snapshot.width,
                        height = snapshot.height
                    )
                )
            }
            snapshot.selection?.let { selection ->
                drawEditorSelection(
                    scope = this,
                    selection = selection,
                    measurementScale = measurementScale,
                    antsPhase = antsPhase.value
                )
            }
            // Live gesture points take precedence over a pending crop, and nothing is drawn for
            // the gesture while panning.
            if (points.value.isNotEmpty() && !isPanning.value) {
                drawEditorGesture(
                    scope = this,
                    tools = tools,
                    points = points.value,
                    measurementScale = measurementScale,
                    antsPhase = antsPhase.value,
                    previewChangesDocument = transientPreview != null,
                    snapshot = snapshot
                )
            } else if (tools.tool == EditorTool.Crop) {
                tools.pendingCrop?.let { pendingCrop ->
                    drawEditorGesture(
                        scope = this,
                        tools = tools,
                        points = listOf(pendingCrop.topLeft, pendingCrop.bottomRight),
                        measurementScale = measurementScale,
                        antsPhase = antsPhase.value,
                        previewChangesDocument = false,
                        snapshot = snapshot
                    )
                    drawEditorTransformBounds(
                        scope = this,
                        rect = pendingCrop,
                        measurementScale = measurementScale,
                        controlsEnabled = tools.cropMode != EditorCropMode.Pixels
                    )
                }
            }
            tools.cloneSource?.let { source ->
                source.takeIf {
                    // The clone source marker shows only for the Clone and Heal tools.
                    tools.tool in listOf(EditorTool.Clone, EditorTool.Heal)
                }?.let { visibleSource ->
                    drawEditorCloneSource(
                        scope = this,
                        source = visibleSource,
                        measurementScale = measurementScale
                    )
                }
            }
        }
        // The border is drawn outside the clip so the document edge does not cut it off.
        drawEditorDocumentBorder(
            scope = this,
            snapshot = snapshot,
            measurementScale = measurementScale,
            borderColor = documentBorder
        )
        if (tools.tool == EditorTool.Move && tools.showTransformControls) {
            // During a move the gesture's layer and live bounds win over the active layer and its
            // stored bounds.
            val layer = gestureLayer.value ?: snapshot.activeLayer
            val rect = movingBounds.value ?: layer?.editorBounds()
            // Hidden layers and zero-area bounds get no transform controls.
            if (
                layer != null &&
                rect != null &&
                layer.visible &&
                rect.width > 0f &&
                rect.height > 0f
            ) {
                drawEditorTransformBounds(
                    scope = this,
                    rect = rect,
                    measurementScale = measurementScale,
                    controlsEnabled = snapshot.canTransformActiveLayer()
                )
            }
        }
    }

    // The brush cursor is drawn after the document transform ends, so position and radius are in
    // screen pixels; size 10 at zoom 0.05 gives 0.25, raised to 1 so it stays visible.
    pointer.value?.let { position ->
        if (brush && overDocument && !isPanning.value) {
            drawEditorBrushCursor(
                scope = this,
                center = position,
                radius = max(1f, tools.size * tools.zoom / 2f),
                displayDensity = displayDensity
            )
        }
    }
}
