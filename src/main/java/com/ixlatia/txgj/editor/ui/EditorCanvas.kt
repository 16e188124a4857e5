/*
 * Renders the open document inside a zoomable, pannable viewport and turns keyboard input into
 * editor commands or tool-state changes. Pointer input goes to EditorCanvasPointerHandler.
 * Remembered mutable state (viewport size, drag points, hover point, held Space/Alt, moving
 * bounds, marching-ants phase) is shared by the key handler, the pointer handler and
 * drawEditorCanvas, so a change in one is seen by the others on the next frame. Launched effects
 * tie the crop draft to the document revision and apply fit-to-window requests once the viewport
 * has a size. Top-level helpers build commands from gestures, walk layer parent chains and apply
 * shortcut actions.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorHitTestResult
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.EditorSnapshot
import com.ixlatia.txgj.editor.toImageBitmap
import java.awt.Cursor
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.beans.PropertyChangeListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.isActive

/**
 * Tools that get the transparent brush cursor, the brush hint line and the 1–9/0 opacity keys.
 */
private val brushTools = editorBrushTools

/**
 * Brush tools together with Move, Rectangle and Ellipse, as a single set.
 */
private val previewTools = brushTools + setOf(EditorTool.Move, EditorTool.Rectangle, EditorTool.Ellipse)

/**
 * Hosts the document viewport. Every command from keys and pointer goes through execute. A
 * non-null transientPreview is drawn in place of preview. While inputEnabled is false, key events
 * are ignored and any gesture in progress is cancelled. Long-lived effects and the pointer handler
 * read parameters through rememberUpdatedState, so they see current values without being
 * restarted.
 */
@Composable
internal fun EditorCanvas(
    snapshot: EditorSnapshot,
    preview: EditorPreview?,
    tools: EditorToolState,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    modifier: Modifier = Modifier,
    transientPreview: EditorPreview? = null,
    requestTransientPreview: (EditorCommand) -> Unit = {},
    clearTransientPreview: () -> Unit = {},
    hitTest: ((Float, Float) -> EditorHitTestResult)? = null,
    onConfirmEdit: () -> Unit = {},
    onCancelEdit: () -> Unit = {},
    inputEnabled: Boolean = true,
    shortcuts: EditorShortcuts,
) {
    val displaySettings = LocalEditorDisplaySettings.current
    val background = displaySettings.workspaceBackground.color(LocalEditorDarkTheme.current)
    // The border contrasts with the workspace: a light background (luminance above 0.4, e.g. white
    // at 1.0) gets a 25% black border, and a dark one gets a 25% white border.
    val imageBorder = if (background.luminance() > 0.4f) Color.Black.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.25f)
    val visiblePreview = transientPreview ?: preview
    // The bitmap is rebuilt only when the visible preview changes, not on every recomposition
    // caused by hover or drag state.
    val image = remember(visiblePreview) { visiblePreview?.toImageBitmap() }
    val focusRequester = remember { FocusRequester() }
    val editorWindow = LocalEditorWindow.current
    // One input bridge per editor window; the effect below disposes it when the window changes or
    // the canvas leaves composition.
    val canvasInput = remember(editorWindow) { EditorCanvasInput(editorWindow) }
    DisposableEffect(canvasInput) {
        onDispose {
            canvasInput.dispose()
        }
    }
    val density = LocalDensity.current.density
    // Pixel size of the canvas, written by onSizeChanged; it drives the centred image origin and
    // the fit-to-window zoom.
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    // Document-space points of the gesture in progress. While it is non-empty, Enter does not
    // confirm a crop or pending edit, and the gesture overlay is drawn.
    val dragPoints = remember { mutableStateOf(listOf<Offset>()) }
    val hoverPoint = remember { mutableStateOf<Offset?>(null) }
    val spacePressed = remember { mutableStateOf(false) }
    val altPressed = remember { mutableStateOf(false) }
    // Raised on Escape, focus loss, input disable or invalid tool parameters; it is passed to the
    // pointer handler together with the drag state.
    val gestureCancelled = remember { mutableStateOf(false) }
    // Live bounds during a move or transform drag; where set, they replace the active layer's own
    // bounds for handle hit-testing and drawing.
    val movingBounds = remember { mutableStateOf<Rect?>(null) }
    // Layer being dragged by the pointer handler; drawing prefers it over the active layer when
    // placing transform bounds.
    val movedLayerRef = remember { mutableStateOf<EditorLayer?>(null) }
    val draggingCanvas = remember { mutableStateOf(false) }
    // Marching-ants phase, cycled 0–9 by the frame loop below and read when drawing selection and
    // gesture outlines.
    val antsOffset = remember { mutableStateOf(0f) }
    // Latest parameter values for long-lived effects and input handlers.
    val latestSnapshot = rememberUpdatedState(snapshot)
    val latestPreview = rememberUpdatedState(preview)
    val latestBusy = rememberUpdatedState(busy)
    val latestInputEnabled = rememberUpdatedState(inputEnabled)
    val latestExecute = rememberUpdatedState(execute)
    val latestRequestPreview = rememberUpdatedState(requestTransientPreview)
    val latestClearPreview = rememberUpdatedState(clearTransientPreview)
    val latestHitTest = rememberUpdatedState(hitTest)

    // The AWT focus listener is removed on dispose, so it lives only as long as this tools/focus
    // pair.
    DisposableEffect(tools, focusRequester) {
        // Returns keyboard focus to the canvas when its window is focused again.
        val observer = PropertyChangeListener { event ->
            if (event.newValue == null) {
                // A null new focused window means focus has left this application's windows, so
                // any transient preview is dropped.
                latestClearPreview.value()
            } else if (tools.canvasFocused && latestInputEnabled.value) {
                focusRequester.requestFocus()
            }
        }
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        focusManager.addPropertyChangeListener("focusedWindow", observer)
        onDispose {
            focusManager.removePropertyChangeListener("focusedWindow", observer)
        }
    }
    // The document is centred in the viewport and then shifted by pan. Example: viewport 1000×800,
    // document 400×300, zoom 2, pan zero → origin ((1000−800)/2, (800−600)/2) = (100, 100).
    val imageOrigin = Offset(
        (viewport.value.width - snapshot.width * tools.zoom) / 2f,
        (viewport.value.height - snapshot.height * tools.zoom) / 2f,
    ) + tools.pan
    // Inverse of the drawing transform: screen pointer to document pixels. With origin (100, 100)
    // and zoom 2, hover at (300, 200) maps to (100, 50).
    val imagePoint = hoverPoint.value?.let { point ->
        (point - imageOrigin) / tools.zoom
    }
    // Half-open test, so x = width or y = height counts as outside; no hover point means not over
    // the canvas.
    val overCanvas = imagePoint?.let { point ->
        point.x >= 0f &&
            point.y >= 0f &&
            point.x < snapshot.width.toFloat() &&
            point.y < snapshot.height.toFloat()
    } ?: false
    val overCrop = imagePoint != null && tools.pendingCrop?.contains(imagePoint) == true
    // Space (temporary pan) and Alt (temporary eyedropper) switch the brush tools back to ordinary
    // cursors.
    val brushCursor = tools.tool in brushTools && !spacePressed.value && !altPressed.value
    val transformBounds = movingBounds.value ?: snapshot.activeLayer?.editorBounds()
    // Crop handles appear only when the crop mode is not Pixels; Move handles only when the
    // transform controls are shown and the active layer may be transformed.
    val handleBounds = when {
        tools.tool == EditorTool.Crop && tools.cropMode != EditorCropMode.Pixels -> tools.pendingCrop
        tools.tool == EditorTool.Move && tools.showTransformControls && snapshot.canTransformActiveLayer() -> transformBounds
        else -> null
    }
    // The handle hit radius is 7 dp on screen converted to document units: at density 1 and zoom
    // 2, a handle within 3.5 document pixels counts as hovered.
    val hoveredHandle = if (handleBounds != null && imagePoint != null) transformHandleAt(handleBounds, imagePoint, 7f * density / tools.zoom) else null
    // Transparent cursor that hides the system pointer while a brush is over the document.
    val brushCursorIcon = remember {
        // If the toolkit cannot create a custom cursor, the crosshair is used instead of throwing
        // during composition.
        runCatching {
            PointerIcon(
                Toolkit.getDefaultToolkit().createCustomCursor(
                    BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                    Point(0, 0),
                    "Editor brush",
                ),
            )
        }.getOrElse {
            PointerIcon(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR))
        }
    }
    // The first matching branch wins: panning beats a hovered handle, a handle beats the crop move
    // cursor, and the hidden brush cursor appears only over the document.
    val cursor = remember(tools.tool, spacePressed.value, altPressed.value, overCanvas, hoveredHandle, brushCursor, overCrop) {
        when {
            spacePressed.value || tools.tool == EditorTool.Hand -> PointerIcon(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
            hoveredHandle != null -> PointerIcon(Cursor.getPredefinedCursor(hoveredHandle.cursor))
            tools.tool == EditorTool.Crop && overCrop -> PointerIcon(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))
            brushCursor && overCanvas -> brushCursorIcon
            tools.tool == EditorTool.Move -> PointerIcon(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))
            tools.tool == EditorTool.Text -> PointerIcon(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
            else -> PointerIcon(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR))
        }
    }

    // Applies a pending fit request once the viewport has a size and a document is loaded.
    // fitApplied records the request already served, so later resizes do not re-fit. The zoom
    // leaves a 96 dp margin: viewport 1000×800 at density 1 with a 2000×1000 document gives
    // min(904/2000, 704/1000) = 0.452, clamped to 0.02–8, and pan is reset.
    LaunchedEffect(tools.fitRequest, snapshot.width, snapshot.height, density, viewport.value) {
        if (viewport.value.width <= 0 || viewport.value.height <= 0 || !snapshot.hasDocument) return@LaunchedEffect
        if (tools.fitApplied == tools.fitRequest) return@LaunchedEffect
        val fit = min(
            (viewport.value.width - 96f * density).coerceAtLeast(1f) / snapshot.width,
            (viewport.value.height - 96f * density).coerceAtLeast(1f) / snapshot.height,
        ).coerceIn(0.02f, 8f)
        tools.zoom = fit
        tools.pan = Offset.Zero
        tools.fitApplied = tools.fitRequest
    }
    // Runs after each successful composition to keep the input bridge in step with focus and
    // inputEnabled between focus events.
    SideEffect {
        canvasInput.setCanvasFocused(tools.canvasFocused && inputEnabled)
    }
    // Disabling input cancels drags, move bounds, crop gestures and held modifiers, and clears the
    // transient preview; enabling it again resets nothing.
    LaunchedEffect(inputEnabled) {
        if (!inputEnabled) {
            gestureCancelled.value = true
            dragPoints.value = emptyList()
            movingBounds.value = null
            tools.cropGestureBounds = null
            spacePressed.value = false
            altPressed.value = false
            latestClearPreview.value()
        }
    }
    // Switching tools or bumping focusCanvasRequest drops any transient preview and pulls keyboard
    // focus back to the canvas, but only while input is enabled.
    LaunchedEffect(tools.tool, tools.focusCanvasRequest) {
        if (!inputEnabled) return@LaunchedEffect
        latestClearPreview.value()
        focusRequester.requestFocus()
    }
    // A parameterized drawing tool whose parameters turn invalid abandons its current drag, so no
    // command is built from stale geometry.
    LaunchedEffect(tools.tool, tools.toolParametersValid) {
        if (tools.tool in editorParameterizedDrawingTools && !tools.toolParametersValid) {
            gestureCancelled.value = true
            dragPoints.value = emptyList()
            latestClearPreview.value()
        }
    }
    // Leaving the Crop tool discards the crop draft.
    LaunchedEffect(tools.tool) {
        if (tools.tool != EditorTool.Crop) tools.cancelCropDraft()
    }
    // Without a crop there is no revision to match, so the stored revision is cleared as well.
    LaunchedEffect(tools.pendingCrop) {
        if (tools.pendingCrop == null) tools.pendingCropRevision = null
    }
    // A crop draft is valid only for the revision it was drawn on. For example, a draft made at
    // revision 5 is cancelled, and the user is asked to reselect, as soon as an edit or undo moves
    // the snapshot to another revision.
    LaunchedEffect(snapshot.revision) {
        if (tools.pendingCrop == null) return@LaunchedEffect
        val draftRevision = tools.pendingCropRevision
        if (draftRevision == null || draftRevision != snapshot.revision) {
            tools.cancelCropDraft()
            tools.status = "文档已更新，请重新选择裁剪范围"
        }
    }
    // Enter raises confirmCropRequest; this effect does the confirming after recomposition. It
    // reads the latest snapshot, busy and input flags, re-checks the tool and revision, and only
    // then builds the crop command. The draft is cleared before execute, so the outline does not
    // remain over the cropped result.
    LaunchedEffect(tools.confirmCropRequest) {
        if (tools.pendingCrop == null) return@LaunchedEffect
        if (tools.tool != EditorTool.Crop || !latestInputEnabled.value || latestBusy.value) return@LaunchedEffect
        if (tools.pendingCropRevision != latestSnapshot.value.revision) return@LaunchedEffect
        val confirmedCommand = tools.cropCommand(latestSnapshot.value)
        if (confirmedCommand == null) {
            tools.status = tools.cropOutputError(latestSnapshot.value) ?: "请重新设置裁剪范围。"
            return@LaunchedEffect
        }
        tools.cancelCropDraft()
        latestExecute.value(confirmedCommand)
    }
    // The key is a single boolean, so the loop starts when a selection, drag or crop outline first
    // appears and is cancelled when none remains. The phase advances every 24 ms: a frame time of
    // 1_000_000_000 ns gives 1e9 / 24e6 = 41, and 41 % 10 = 1.
    LaunchedEffect(snapshot.selection != null || dragPoints.value.isNotEmpty() || tools.pendingCrop != null) {
        if (snapshot.selection == null && dragPoints.value.isEmpty() && tools.pendingCrop == null) return@LaunchedEffect
        while (isActive) withFrameNanos { antsOffset.value = (it / 24_000_000L % 10).toFloat() }
    }
    // Modifier names in hints use macOS glyphs on Mac and text labels elsewhere.
    val altHint = if (shortcuts.platform == EditorShortcutPlatform.Mac) "⌥" else "Alt"
    val constrainHint = if (shortcuts.platform == EditorShortcutPlatform.Mac) "⇧" else "Shift"
    // The first matching branch sets the hint. Holding Alt with Brush selected shows the
    // eyedropper hint, because that branch comes before the brush branch; Clone and Heal keep
    // their own Alt hints because they are tested earlier.
    LaunchedEffect(tools.tool, snapshot.selection, snapshot.pendingEdit, spacePressed.value, altPressed.value, shortcuts.platform, shortcuts.overrides) {
        tools.canvasHint = when {
            spacePressed.value || tools.tool == EditorTool.Hand -> "拖动画布平移 · 滚轮缩放 · ${shortcutHint(shortcuts, EditorShortcutAction.Fit, "适合窗口")} · ${shortcutHint(shortcuts, EditorShortcutAction.ActualSize, "原始大小")}"
            snapshot.pendingEdit != null -> "拖动调整位置 · 角点缩放 · 方向键微调 · Enter 确认 · Esc 取消"
            tools.tool == EditorTool.Clone -> "$altHint + 点击设置源点 · ${shortcutHint(shortcuts, EditorShortcutAction.BrushSmaller, "缩小笔刷")} · ${shortcutHint(shortcuts, EditorShortcutAction.BrushLarger, "放大笔刷")} · 空格拖动平移"
            tools.tool == EditorTool.Heal -> "涂抹自动修复 · $altHint + 点击指定源点 · ${shortcutHint(shortcuts, EditorShortcutAction.BrushSmaller, "缩小笔刷")} · ${shortcutHint(shortcuts, EditorShortcutAction.BrushLarger, "放大笔刷")} · 空格拖动平移"
            tools.tool == EditorTool.Move -> "点击选择图层 · 方向键微调，$constrainHint 加速 · 角点等比缩放，$constrainHint 自由缩放 · 双击文字"
            tools.tool == EditorTool.Zoom -> "点击放大 · $altHint + 点击缩小 · ${shortcutHint(shortcuts, EditorShortcutAction.Fit, "适合窗口")} · ${shortcutHint(shortcuts, EditorShortcutAction.ActualSize, "原始大小")}"
            tools.tool == EditorTool.Eyedropper || altPressed.value -> "点击从合成预览吸取前景色 · ${shortcutHint(shortcuts, EditorShortcutAction.SwapColors, "交换前背景色")} · ${shortcutHint(shortcuts, EditorShortcutAction.ResetColors, "复位黑白")}"
            tools.tool in brushTools -> "${shortcutHint(shortcuts, EditorShortcutAction.BrushSmaller, "缩小笔刷")} · ${shortcutHint(shortcuts, EditorShortcutAction.BrushLarger, "放大笔刷")} · ${shortcutHint(shortcuts, EditorShortcutAction.BrushSofter, "柔边")} · ${shortcutHint(shortcuts, EditorShortcutAction.BrushHarder, "硬边")} · 1–9 / 0 不透明度 · $altHint 吸管"
            snapshot.selection?.outlineApproximate == true -> "选区轮廓已简化，处理遵循完整遮罩 · Esc 取消选区"
            tools.tool == EditorTool.Crop -> "拖动框选 · 框内移动 · 方向键移动 1 px，$constrainHint 移动 10 px · Enter 应用 · Esc 取消"
            tools.tool in editorSelectionTools -> "$constrainHint 添加选区 · $altHint 减去 · $constrainHint + $altHint 交集 · ${shortcutHint(shortcuts, EditorShortcutAction.ClearSelection, "取消选区")}"
            else -> "拖动建立选区或绘制 · 空格拖动平移 · 滚轮缩放 · Esc 取消选区"
        }
    }

    // The canvas fills and clips to its slot. Its modifiers record size, track focus, handle keys,
    // set the hover cursor and attach the pointer handler.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { viewport.value = it }
            .focusRequester(focusRequester)
            .onFocusChanged { state ->
                tools.canvasFocused = state.hasFocus
                canvasInput.setCanvasFocused(inputEnabled && state.hasFocus)
                // Losing focus means key-up events for Space or Alt may never arrive, so the held
                // flags and any gesture or preview are reset here.
                if (!state.hasFocus) {
                    spacePressed.value = false
                    altPressed.value = false
                    gestureCancelled.value = true
                    dragPoints.value = emptyList()
                    movingBounds.value = null
                    tools.cropGestureBounds = null
                    latestClearPreview.value()
                }
            }
            .onKeyEvent { event ->
                if (!inputEnabled) return@onKeyEvent false
                // The shortcut is resolved up front; the pending-edit filter below also needs it.
                val action = shortcuts.resolve(event)
                // Typed-character events are consumed, so characters are not delivered elsewhere;
                // only press and release events drive the editor.
                if (event.awtEventOrNull?.id == KeyEvent.KEY_TYPED) return@onKeyEvent true
                // Space is tracked on both press and release and is always consumed, since it acts
                // as a held pan modifier.
                if (event.key == Key.Spacebar) {
                    spacePressed.value = event.type == KeyEventType.KeyDown
                    return@onKeyEvent true
                }
                // Alt is tracked as a held eyedropper modifier but not consumed, so the event
                // still reaches other handlers.
                if (event.key == Key.AltLeft || event.key == Key.AltRight) {
                    altPressed.value = event.type == KeyEventType.KeyDown
                    return@onKeyEvent false
                }
                // Everything below reacts to key presses only.
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Escape on a pending edit cancels any drag and preview; the edit is cancelled
                // only when not busy, but the key is consumed either way.
                if (snapshot.pendingEdit != null && event.key == Key.Escape) {
                    gestureCancelled.value = true
                    movingBounds.value = null
                    dragPoints.value = emptyList()
                    clearTransientPreview()
                    if (!busy) onCancelEdit()
                    return@onKeyEvent true
                }
                // Enter confirms a pending edit only when no drag or move is in progress, so the
                // result is never confirmed mid-gesture.
                if (snapshot.pendingEdit != null && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
                    if (!busy && dragPoints.value.isEmpty() && movingBounds.value == null) onConfirmEdit()
                    return@onKeyEvent true
                }
                // While an edit is pending, only the arrow keys and the Fit/ActualSize shortcuts
                // get past this point; every other key is consumed without effect.
                if (snapshot.pendingEdit != null && event.key !in setOf(Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown) && action !in setOf(EditorShortcutAction.Fit, EditorShortcutAction.ActualSize)) {
                    return@onKeyEvent true
                }
                // A bound shortcut takes priority over the raw-key handling below.
                if (action != null) return@onKeyEvent handleShortcut(snapshot, tools, busy, execute, action)
                // Unbound combinations with Ctrl, Meta or Alt go back to the rest of the UI.
                if (event.isCtrlPressed || event.isMetaPressed || event.isAltPressed) return@onKeyEvent false
                when {
                    event.key == Key.Escape -> {
                        // Escape is staged: if a drag, a crop draft or an invalid crop setup
                        // exists, it discards only that; with none of these it clears the
                        // selection (when not busy).
                        val hadDraftGeometry = dragPoints.value.isNotEmpty() ||
                            tools.pendingCrop != null ||
                            tools.tool == EditorTool.Crop && !tools.cropParametersValid
                        gestureCancelled.value = true
                        movingBounds.value = null
                        dragPoints.value = emptyList()
                        tools.cancelCropDraft()
                        clearTransientPreview()
                        if (!hadDraftGeometry && !busy && snapshot.selection != null) execute(EditorCommands.clearSelection())
                        true
                    }
                    // Enter confirms a crop by raising confirmCropRequest; the effect above does
                    // the work. The key is consumed even when busy or dragging, and is passed on
                    // when there is no crop draft.
                    event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                        if (tools.tool != EditorTool.Crop || tools.pendingCrop == null) return@onKeyEvent false
                        // 参数无效时不递增确认请求。
                        if (!busy && dragPoints.value.isEmpty()) {
                            val cropError = tools.cropOutputError(snapshot)
                            if (cropError == null) tools.confirmCropRequest++ else tools.status = cropError
                        }
                        true
                    }
                    event.key in setOf(Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown) -> {
                        val activeBounds = tools.pendingCrop
                        val activeLayer = snapshot.activeLayer
                        when {
                            // Nudging a crop draft is refused while busy, unfocused or dragging,
                            // and also when the draft is stale or its output settings are invalid;
                            // these keys are still consumed.
                            tools.tool == EditorTool.Crop && activeBounds != null -> {
                                if (busy || !tools.canvasFocused || dragPoints.value.isNotEmpty()) return@onKeyEvent true
                                if (tools.pendingCropRevision != snapshot.revision) {
                                    tools.cancelCropDraft()
                                    tools.status = "文档已更新，请重新设置裁剪范围。"
                                    return@onKeyEvent true
                                }
                                val invalidReason = tools.cropOutputError(snapshot)
                                if (invalidReason != null) {
                                    tools.status = invalidReason
                                    return@onKeyEvent true
                                }
                                // 方向键移动裁剪框，位移限制在文档范围内。
                                val step = if (event.isShiftPressed) 10f else 1f
                                val rawDx = when (event.key) {
                                    Key.DirectionLeft -> -step
                                    Key.DirectionRight -> step
                                    else -> 0f
                                }
                                val rawDy = when (event.key) {
                                    Key.DirectionUp -> -step
                                    Key.DirectionDown -> step
                                    else -> 0f
                                }
                                // The step is clamped so the box stays inside the document: with
                                // left = 5, Shift+Left asks for −10 but coerceIn(−5, …) gives −5,
                                // and the box lands at x = 0.
                                val dx = rawDx.coerceIn(-activeBounds.left, snapshot.width - activeBounds.right)
                                val dy = rawDy.coerceIn(-activeBounds.top, snapshot.height - activeBounds.bottom)
                                val movedBounds = activeBounds.translate(Offset(dx, dy))
                                tools.pendingCrop = movedBounds
                                // The reference bounds follow the moved box, so later crop
                                // adjustments start from its new position.
                                tools.cropReferenceBounds = movedBounds
                                true
                            }
                            // Move-tool nudging sends an absolute position: a layer at x = 100
                            // with Shift+Right is moved to x = 110. Locked layers, including those
                            // with a locked ancestor, are left to other handlers.
                            !busy && tools.tool == EditorTool.Move && activeLayer != null && !snapshot.isLayerLocked(activeLayer) -> {
                                val step = if (event.isShiftPressed) 10f else 1f
                                execute(
                                    EditorCommands.moveLayer(
                                        activeLayer.id,
                                        activeLayer.x + when (event.key) {
                                            Key.DirectionLeft -> -step
                                            Key.DirectionRight -> step
                                            else -> 0f
                                        },
                                        activeLayer.y + when (event.key) {
                                            Key.DirectionUp -> -step
                                            Key.DirectionDown -> step
                                            else -> 0f
                                        },
                                    ),
                                )
                                true
                            }
                            else -> false
                        }
                    }
                    // Digit keys set opacity for brushes and shape tools: 1 gives 0.1 through 9
                    // gives 0.9, and 0 gives full opacity. Shift+digit is left to other handlers.
                    event.key in setOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine) -> {
                        if (event.isShiftPressed) return@onKeyEvent false
                        if (tools.tool !in brushTools && tools.tool !in listOf(EditorTool.Rectangle, EditorTool.Ellipse)) return@onKeyEvent false
                        tools.opacity = when (event.key) {
                            Key.One -> 0.1f
                            Key.Two -> 0.2f
                            Key.Three -> 0.3f
                            Key.Four -> 0.4f
                            Key.Five -> 0.5f
                            Key.Six -> 0.6f
                            Key.Seven -> 0.7f
                            Key.Eight -> 0.8f
                            Key.Nine -> 0.9f
                            else -> 1f
                        }
                        true
                    }
                    // Delete first looks for a lock, then prefers clearing selected pixels over
                    // deleting the layer, and reports in the status line when a step is not
                    // possible. The key is consumed even when busy or when there is no active
                    // layer.
                    event.key == Key.Backspace || event.key == Key.Delete -> {
                        if (!busy) snapshot.activeLayer?.let { layer ->
                            when {
                                snapshot.isLayerLocked(layer) -> {
                                    tools.status = "图层或其父组已锁定，请先解锁。"
                                }
                                snapshot.selection != null -> {
                                    when {
                                        // Clearing a selection works only on pixel layers with
                                        // engine support; text, vector and smart-object layers get
                                        // a hint to rasterize first.
                                        layer.type == "pixel" && snapshot.supports("clear_pixels") ->
                                            execute(editorCommand("clear_pixels", "layerId" to layer.id))

                                        layer.type == "pixel" ->
                                            tools.status = "当前编辑引擎不支持清除选区像素。"

                                        layer.type in setOf("text", "vector", "smartObject") && snapshot.supports("rasterize_layer") ->
                                            tools.status = "请右键图层，选择“栅格化图层”后再清除选区。"

                                        else ->
                                            tools.status = "当前图层不能直接清除选区像素，请选择像素图层；文字、形状或智能对象需先手动栅格化。"
                                    }
                                }
                                snapshot.supports("delete_layer") -> execute(EditorCommands.deleteLayer(layer.id))
                                else -> tools.status = "当前编辑引擎不支持删除图层。"
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .pointerHoverIcon(cursor)
            .pointerInput(
                snapshot.width,
                snapshot.height,
                tools.tool,
                density,
                block = EditorCanvasPointerHandler(
                    tools,
                    focusRequester,
                    density,
                    shortcuts,
                    altHint,
                    latestInputEnabled,
                    gestureCancelled,
                    movedLayerRef,
                    movingBounds,
                    dragPoints,
                    draggingCanvas,
                    latestClearPreview,
                    hoverPoint,
                    altPressed,
                    latestSnapshot,
                    latestBusy,
                    spacePressed,
                    latestPreview,
                    latestHitTest,
                    latestExecute,
                    latestRequestPreview,
                ),
            ),
    ) {
        // Drawing takes the same origin, zoom and shared state that the input handlers use, so
        // overlays line up with hit-testing.
        drawEditorCanvas(
            background,
            snapshot,
            tools,
            imageOrigin,
            density,
            brushCursor,
            overCanvas,
            imageBorder,
            displaySettings,
            image,
            transientPreview,
            viewport,
            antsOffset,
            dragPoints,
            draggingCanvas,
            movedLayerRef,
            movingBounds,
            hoverPoint,
        )
    }
}

/**
 * Builds a transform command from fractional bounds, rounding position and size and keeping each
 * side at least 1. Bounds (10.4, 20.6)–(10.6, 40) give x 10, y 21, width round(0.2) = 0 → 1,
 * height round(19.4) = 19.
 */
internal fun transformCommand(layerId: String, bounds: Rect): EditorCommand =
    editorCommand(
        "transform_layer",
        "layerId" to layerId,
        "x" to bounds.left.roundToInt(),
        "y" to bounds.top.roundToInt(),
        "width" to (bounds.right - bounds.left).roundToInt().coerceAtLeast(1),
        "height" to (bounds.bottom - bounds.top).roundToInt().coerceAtLeast(1)
    )

/**
 * True only when the engine supports transform_layer and the active layer exists, is not a mask,
 * and is not locked itself or through a parent. Pixel layers always qualify; any other type
 * qualifies only through a transformable smart object.
 */
fun EditorSnapshot.canTransformActiveLayer(): Boolean {
    if (!supports("transform_layer")) return false
    val layer = activeLayer ?: return false
    if (isLayerLocked(layer) || layer.mask) return false
    return when (layer.type) {
        "pixel" -> true
        else -> layer.smartObject?.transformable == true
    }
}

/**
 * A layer counts as locked if it or any ancestor is locked. Parents are looked up by id, and a
 * parentId with no matching layer ends the walk as unlocked. Example: an unlocked layer inside a
 * locked group returns true.
 */
internal fun EditorSnapshot.isLayerLocked(layer: EditorLayer): Boolean {
    val layersById = layers.associateBy { it.id }
    var current: EditorLayer? = layer
    // Guards against cycles in the parent chain.
    val visited = mutableSetOf<String>()
    while (current != null && visited.add(current.id)) {
        if (current.locked) return true
        current = current.parentId?.let(layersById::get)
    }
    return false
}

/**
 * Effective visibility: a hidden ancestor hides the layer, and a parent id that is not found ends
 * the walk as visible.
 */
internal fun EditorSnapshot.isLayerVisible(layer: EditorLayer): Boolean {
    val layersById = layers.associateBy { it.id }
    var current: EditorLayer? = layer
    // Guards against cycles in the parent chain.
    val visited = mutableSetOf<String>()
    while (current != null && visited.add(current.id)) {
        if (!current.visible) return false
        current = current.parentId?.let(layersById::get)
    }
    return true
}

/**
 * Picks the topmost layer whose rectangular bounds contain the document point. The test uses
 * bounds, not pixel transparency. Groups and adjustment layers are skipped, and so are layers that
 * are hidden or at zero opacity themselves or through any ancestor.
 */
internal fun EditorSnapshot.hitLayerBounds(point: Offset): EditorLayer? {
    val layersById = layers.associateBy { it.id }
    // Topmost layer first.
    return layers.asReversed().firstOrNull { candidate ->
        candidate.visible &&
            candidate.opacity > 0f &&
            candidate.type !in setOf("group", "adjustment") &&
            candidate.editorBounds().contains(point) &&
            run {
                var parent = candidate.parentId?.let(layersById::get)
                // Seeding the visited set with the candidate stops a parent chain that leads back
                // to it.
                val visitedParents = mutableSetOf(candidate.id)
                var parentsVisible = true
                while (parent != null && visitedParents.add(parent.id)) {
                    if (!parent.visible || parent.opacity <= 0f) {
                        parentsVisible = false
                        break
                    }
                    parent = parent.parentId?.let(layersById::get)
                }
                parentsVisible
            }
    }
}

/**
 * Axis-aligned document-space bounds from the layer's position and size.
 */
fun EditorLayer.editorBounds(): Rect = Rect(x, y, x + width, y + height)

/**
 * Turns a finished pointer gesture into a command for the current tool, or null when nothing
 * should happen. Rectangle-based tools use the drag normalized, clamped to the document and
 * rounded. Example on a 40×30 document: start (−10, 20.4), end (50.6, 5) → (−10, 5)–(50.6, 20.4) →
 * left 0, top 5, right 40, bottom 20 → width 40, height 15.
 */
internal fun editorGestureCommand(
    snapshot: EditorSnapshot,
    tools: EditorToolState,
    layerId: String?,
    start: Offset,
    end: Offset,
    stroke: List<Offset>,
    selection: EditorSelectionMode
): EditorCommand? {
    // Parameterized drawing tools with invalid settings produce no command at all.
    if (tools.tool in editorParameterizedDrawingTools && !tools.toolParametersValid) return null
    val normalized = normalizedEditorRect(start, end)
    val left = normalized.left.coerceIn(0f, snapshot.width.toFloat()).roundToInt()
    val top = normalized.top.coerceIn(0f, snapshot.height.toFloat()).roundToInt()
    val right = normalized.right.coerceIn(0f, snapshot.width.toFloat()).roundToInt()
    val bottom = normalized.bottom.coerceIn(0f, snapshot.height.toFloat()).roundToInt()
    val width = (right - left).coerceAtLeast(0)
    val height = (bottom - top).coerceAtLeast(0)
    // Stroke points may extend past the canvas by one brush size.
    val boundedStroke = stroke.map { point ->
        Offset(
            x = point.x.coerceIn(-tools.size, snapshot.width + tools.size),
            y = point.y.coerceIn(-tools.size, snapshot.height + tools.size)
        )
    }
    return when (tools.tool) {
        // Brush and eraser need a target layer; without one the stroke is dropped. paintMask sends
        // the stroke to the layer mask instead of its pixels.
        EditorTool.Brush, EditorTool.Eraser -> layerId?.let {
            editorCommand(
                "stroke",
                "layerId" to it,
                "points" to boundedStroke,
                "size" to tools.size,
                "softness" to tools.softness,
                "color" to tools.colorHex,
                "opacity" to tools.opacity,
                "erase" to (tools.tool == EditorTool.Eraser),
                "target" to if (tools.paintMask) "mask" else "pixels"
            )
        }
        // A click without drag gives zero width or height and produces no selection command; the
        // same holds for ellipse, crop and shapes.
        EditorTool.RectangleSelect -> if (width > 0 && height > 0) {
            editorCommand(
                "set_selection",
                "x" to left,
                "y" to top,
                "width" to width,
                "height" to height,
                "mode" to selection.nativeValue
            )
        } else null
        EditorTool.EllipseSelect -> if (width > 0 && height > 0) {
            editorCommand(
                "set_ellipse_selection",
                "x" to left,
                "y" to top,
                "width" to width,
                "height" to height,
                "mode" to selection.nativeValue
            )
        } else null
        // A lasso needs at least three points to enclose an area, and it sends the unclamped
        // stroke.
        EditorTool.Lasso -> if (stroke.size > 2) {
            editorCommand(
                "set_lasso_selection",
                "points" to stroke,
                "mode" to selection.nativeValue
            )
        } else null
        // The wand samples at the gesture's end point and is sent even without a layer id.
        EditorTool.Wand -> editorCommand(
            "wand",
            "layerId" to layerId,
            "x" to end.x,
            "y" to end.y,
            "tolerance" to tools.tolerance,
            "contiguous" to tools.contiguous,
            "sampleMerged" to tools.sampleMerged,
            "mode" to selection.nativeValue
        )
        EditorTool.Crop -> if (width > 0 && height > 0) EditorCommands.crop(left, top, width, height) else null
        EditorTool.Rectangle, EditorTool.Ellipse -> if (width > 0 && height > 0) {
            editorCommand(
                "shape",
                "layerId" to layerId,
                "kind" to if (tools.tool == EditorTool.Ellipse) "ellipse" else "rectangle",
                "x" to left,
                "y" to top,
                "width" to width,
                "height" to height,
                "color" to tools.colorHex,
                "opacity" to tools.opacity
            )
        } else null
        // Clone needs a source point set beforehand; Heal works with or without one. The source
        // coordinates are added only when a source exists, and the operation name comes from the
        // tool.
        EditorTool.Clone, EditorTool.Heal -> {
            if (layerId == null || (tools.tool == EditorTool.Clone && tools.cloneSource == null)) null
            else {
                val sourceParameters: Array<Pair<String, Any?>> = if (tools.cloneSource != null) {
                    arrayOf("sourceX" to tools.cloneSource?.x, "sourceY" to tools.cloneSource?.y)
                } else {
                    emptyArray()
                }
                val operation = tools.tool.operation
                editorCommand(
                    operation,
                    "layerId" to layerId,
                    "points" to boundedStroke,
                    "size" to tools.size,
                    "softness" to tools.softness,
                    "opacity" to tools.opacity,
                    *sourceParameters
                )
            }
        }
        else -> null
    }
}

/**
 * Orders two corners into a rectangle with left ≤ right and top ≤ bottom, whatever the drag
 * direction.
 */
fun normalizedEditorRect(first: Offset, second: Offset): Rect {
    val left = min(first.x, second.x)
    val top = min(first.y, second.y)
    val right = max(first.x, second.x)
    val bottom = max(first.y, second.y)
    return Rect(left, top, right, bottom)
}

/**
 * Builds a shape rectangle from a drag, optionally square and optionally centred on the start.
 * Start (10, 10) to end (14, 3) with keepSquare: delta (4, −7) becomes (7, −7), giving (10,
 * 3)–(17, 10); adding fromCenter puts the anchor at (3, 17), giving (3, 3)–(17, 17).
 */
internal fun constrainedEditorRect(
    start: Offset,
    end: Offset,
    keepSquare: Boolean,
    fromCenter: Boolean,
): Rect {
    var delta = end - start
    if (keepSquare) {
        val side = max(abs(delta.x), abs(delta.y))
        delta = Offset(if (delta.x < 0f) -side else side, if (delta.y < 0f) -side else side)
    }
    val anchor = if (fromCenter) start - delta else start
    return normalizedEditorRect(anchor, start + delta)
}

/**
 * Applies a resolved shortcut action and returns whether the key was consumed. Tool shortcuts
 * switch tools; the others change view, brush, colour or selection state or send commands.
 * Command-sending actions do nothing while busy or when the engine lacks the operation, yet they
 * still consume the key.
 */
private fun handleShortcut(
    snapshot: EditorSnapshot,
    tools: EditorToolState,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    action: EditorShortcutAction,
): Boolean {
    // While an edit is pending, only the view shortcuts go through; the rest are swallowed.
    if (snapshot.pendingEdit != null &&
        action !in setOf(EditorShortcutAction.Fit, EditorShortcutAction.ActualSize)
    ) return true
    val toolTarget = when (action) {
        EditorShortcutAction.ToolMove -> EditorTool.Move
        // The marquee and shape shortcuts go back to the last-used variant; the cycle actions flip
        // between the two variants.
        EditorShortcutAction.ToolMarquee -> tools.selectionTool
        EditorShortcutAction.ToolLasso -> EditorTool.Lasso
        EditorShortcutAction.ToolWand -> EditorTool.Wand
        EditorShortcutAction.ToolCrop -> EditorTool.Crop
        EditorShortcutAction.ToolEyedropper -> EditorTool.Eyedropper
        EditorShortcutAction.ToolBrush -> EditorTool.Brush
        EditorShortcutAction.ToolEraser -> EditorTool.Eraser
        EditorShortcutAction.ToolClone -> EditorTool.Clone
        EditorShortcutAction.ToolHeal -> EditorTool.Heal
        EditorShortcutAction.ToolText -> EditorTool.Text
        EditorShortcutAction.ToolShape -> tools.shapeTool
        EditorShortcutAction.ToolHand -> EditorTool.Hand
        EditorShortcutAction.ToolZoom -> EditorTool.Zoom
        EditorShortcutAction.CycleMarquee -> if (tools.selectionTool == EditorTool.RectangleSelect) {
            EditorTool.EllipseSelect
        } else {
            EditorTool.RectangleSelect
        }
        EditorShortcutAction.CycleShape -> if (tools.shapeTool == EditorTool.Rectangle) {
            EditorTool.Ellipse
        } else {
            EditorTool.Rectangle
        }
        else -> null
    }
    // A tool switch needs engine support for the tool's operation; otherwise the status reports
    // it. The key is consumed in both cases.
    if (toolTarget != null) {
        if (snapshot.hasOperation(toolTarget.operation)) {
            tools.tool = toolTarget
            tools.status = null
        } else {
            tools.status = "当前编辑引擎不支持${toolTarget.title}。"
        }
        return true
    }
    when (action) {
        // Fit only raises the request counter; the fit effect in EditorCanvas computes the zoom
        // once the viewport is known.
        EditorShortcutAction.Fit -> tools.fitRequest += 1
        EditorShortcutAction.ActualSize -> {
            tools.zoom = 1f
            tools.pan = Offset.Zero
        }
        EditorShortcutAction.Undo -> if (!busy && snapshot.canUndo && snapshot.supports("undo")) {
            execute(editorCommand("undo"))
        }
        EditorShortcutAction.Redo -> if (!busy && snapshot.canRedo && snapshot.supports("redo")) {
            execute(editorCommand("redo"))
        }
        EditorShortcutAction.SelectAll -> if (!busy && snapshot.supports("set_selection")) {
            execute(EditorCommands.setSelection(0, 0, snapshot.width, snapshot.height))
        }
        EditorShortcutAction.ClearSelection -> if (!busy && snapshot.supports("clear_selection")) {
            execute(EditorCommands.clearSelection())
        }
        EditorShortcutAction.InvertSelection -> if (
            !busy &&
            snapshot.selection != null &&
            snapshot.supports("invert_selection")
        ) {
            execute(editorCommand("invert_selection"))
        }
        EditorShortcutAction.DuplicateLayer -> {
            if (!busy && snapshot.supports("duplicate_layer")) {
                snapshot.activeLayerId?.let { layerId ->
                    execute(EditorCommands.duplicateLayer(layerId))
                }
            }
        }
        // Resizing uses steps that grow with size: 1 up to 10, 5 up to 50, 10 above. Smaller tests
        // ≤ and Larger tests <, so moves retrace each other: 10 grows to 15 and 15 shrinks back to
        // 10; 50 grows to 60 and shrinks back to 50. Size stays within 1–256.
        EditorShortcutAction.BrushSmaller -> {
            val step = when {
                tools.size <= 10f -> 1f
                tools.size <= 50f -> 5f
                else -> 10f
            }
            tools.size = (tools.size - step).coerceAtLeast(1f)
        }
        EditorShortcutAction.BrushLarger -> {
            val step = when {
                tools.size < 10f -> 1f
                tools.size < 50f -> 5f
                else -> 10f
            }
            tools.size = (tools.size + step).coerceAtMost(256f)
        }
        // Softness moves in quarters and is clamped to 0–100.
        EditorShortcutAction.BrushSofter -> tools.softness = (tools.softness + 25f).coerceAtMost(100f)
        EditorShortcutAction.BrushHarder -> tools.softness = (tools.softness - 25f).coerceAtLeast(0f)
        EditorShortcutAction.SwapColors -> tools.swapColors()
        EditorShortcutAction.ResetColors -> tools.resetColors()
        else -> return false
    }
    return true
}

/**
 * Prefixes a hint title with its key label, e.g. "label title", or shows the bare title when the
 * action has no label.
 */
private fun shortcutHint(
    shortcuts: EditorShortcuts,
    action: EditorShortcutAction,
    title: String
): String = shortcuts.label(action).takeIf { it.isNotBlank() }?.let { "$it $title" } ?: title

/**
 * Command sink that discards whatever it is given.
 */
private fun ignoreCommand(@Suppress("UNUSED_PARAMETER") command: EditorCommand) = Unit

/**
 * Attaches the input bridge for as long as the calling effect stays active and detaches it on
 * dispose.
 */
private fun DisposableEffectScope.attachCanvasInput(
    canvasInput: EditorCanvasInput
): DisposableEffectResult {
    canvasInput.attach()
    return onDispose { canvasInput.detach() }
}

/**
 * Focus is taken only while input is enabled; the transient preview is cleared first, and the
 * result reports whether the focus request succeeded.
 */
private fun requestCanvasFocus(
    focus: FocusRequester,
    latestInputEnabled: State<Boolean>,
    latestClearPreview: State<() -> Unit>
): Boolean {
    if (!latestInputEnabled.value) return false
    latestClearPreview.value.invoke()
    return focus.requestFocus(FocusDirection.Enter)
}

/**
 * Registers a focus callback with the tool state and unregisters it when the effect is disposed,
 * so tools can pull focus back to this canvas.
 */
private fun DisposableEffectScope.registerCanvasFocusEffect(
    tools: EditorToolState,
    focus: FocusRequester,
    latestInputEnabled: State<Boolean>,
    latestClearPreview: State<() -> Unit>
): DisposableEffectResult {
    val unregister = tools.registerCanvasFocus(focus) {
        requestCanvasFocus(
            focus = focus,
            latestInputEnabled = latestInputEnabled,
            latestClearPreview = latestClearPreview
        )
    }
    return onDispose { unregister() }
}

/**
 * Records the viewport size; the first layout after viewportInitialized is set also raises a fit
 * request, so a new document starts fitted.
 */
private fun onCanvasLayout(
    tools: EditorToolState,
    viewport: MutableState<IntSize>,
    size: IntSize
) {
    val firstLayout = !tools.viewportInitialized
    viewport.value = size
    if (firstLayout) {
        tools.viewportInitialized = true
        tools.fitRequest += 1
    }
}

/**
 * Keeps the tool state and input bridge in step with focus; this variant checks isFocused, which
 * covers only this node's own focus.
 */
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
    canvasInput.setCanvasFocused(focusState.isFocused && inputEnabled)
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

/**
 * Paints in layers: background and shadow in screen space; then, in document space clipped to the
 * page, the checkerboard, image, selection, gesture or crop overlay and clone source; then,
 * unclipped, the border and transform bounds; finally the brush cursor back in screen space.
 */
private fun DrawScope.drawEditorCanvas(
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
    // Fills the whole canvas, so space around the document shows the workspace colour.
    drawRect(canvasBackground)
    val zoomedSize = Size(
        width = snapshot.width * tools.zoom,
        height = snapshot.height * tools.zoom
    )

    drawEditorDocumentShadow(
        origin = imageOrigin,
        document = zoomedSize,
        density = displayDensity
    )

    // Overlay stroke scale for drawing in document coordinates.
    val measurementScale = tools.zoom / displayDensity
    // Inside this transform one unit is one document pixel, so overlays use document coordinates
    // directly.
    withTransform({
        translate(left = imageOrigin.x, top = imageOrigin.y)
        scale(tools.zoom, tools.zoom, pivot = Offset.Zero)
    }) {
        // Clipped to the page, so the checkerboard, image and overlays do not spill past the
        // document edges.
        withTransform({
            clipRect(
                left = 0f,
                top = 0f,
                right = snapshot.width.toFloat(),
                bottom = snapshot.height.toFloat(),
                clipOp = ClipOp.Intersect
            )
        }) {
            drawEditorCheckerboard(
                snapshot = snapshot,
                origin = imageOrigin,
                zoom = tools.zoom,
                viewport = viewport.value,
                density = displayDensity,
                settings = displaySettings
            )
            // The bitmap is stretched to the document size in document units, so a preview of a
            // different resolution still fills the page.
            image?.let {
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
                    selection = selection,
                    zoom = measurementScale,
                    phase = antsPhase.value
                )
            }
            // The live gesture overlay is drawn while dragging but not while panning; with no
            // drag, the Crop tool shows its saved draft and handles instead.
            if (points.value.isNotEmpty() && !isPanning.value) {
                drawEditorGesture(
                    tools = tools,
                    points = points.value,
                    zoom = measurementScale,
                    phase = antsPhase.value,
                    hasNativePreview = transientPreview != null,
                    snapshot = snapshot
                )
            } else if (tools.tool == EditorTool.Crop) {
                tools.pendingCrop?.let { pendingCrop ->
                    drawEditorGesture(
                        tools = tools,
                        points = listOf(pendingCrop.topLeft, pendingCrop.bottomRight),
                        zoom = measurementScale,
                        phase = antsPhase.value,
                        hasNativePreview = false,
                        snapshot = snapshot
                    )
                    drawEditorTransformBounds(
                        bounds = pendingCrop,
                        zoom = measurementScale,
                        handles = tools.cropMode != EditorCropMode.Pixels
                    )
                }
            }
            // The clone source marker is shown only while Clone or Heal is the active tool.
            tools.cloneSource?.let { source ->
                source.takeIf {
                    tools.tool in listOf(EditorTool.Clone, EditorTool.Heal)
                }?.let { visibleSource ->
                    drawEditorCloneSource(
                        point = visibleSource,
                        zoom = measurementScale
                    )
                }
            }
        }
        // The border and transform bounds are drawn outside the clip, so handles on the page edge
        // stay whole.
        drawEditorDocumentBorder(
            snapshot = snapshot,
            zoom = measurementScale,
            color = documentBorder
        )
        // Transform bounds follow the dragged layer and its live bounds when present, and are
        // skipped for hidden layers or empty bounds; handles appear only when the active layer can
        // be transformed.
        if (tools.tool == EditorTool.Move && tools.showTransformControls) {
            val layer = gestureLayer.value ?: snapshot.activeLayer
            val rect = movingBounds.value ?: layer?.editorBounds()
            if (
                layer != null &&
                rect != null &&
                layer.visible &&
                rect.width > 0f &&
                rect.height > 0f
            ) {
                drawEditorTransformBounds(
                    bounds = rect,
                    zoom = measurementScale,
                    handles = snapshot.canTransformActiveLayer()
                )
            }
        }
    }

    // The brush outline is drawn in screen space at the pointer, radius size × zoom / 2, kept at
    // least 1 px: a 20 px brush at zoom 0.05 would be 0.5, so it is drawn at 1.
    pointer.value?.let { position ->
        if (brush && overDocument && !isPanning.value) {
            drawEditorBrushCursor(
                point = position,
                radius = max(1f, tools.size * tools.zoom / 2f),
                density = displayDensity
            )
        }
    }
}
