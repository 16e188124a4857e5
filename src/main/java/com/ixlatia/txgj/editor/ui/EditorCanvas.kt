package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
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
import kotlin.math.min
import kotlinx.coroutines.isActive

private val brushTools = editorBrushTools

private val previewTools = brushTools + setOf(EditorTool.Move, EditorTool.Rectangle, EditorTool.Ellipse)

@Composable
fun EditorCanvas(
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
    // A light background, with luminance above 0.4, gets a dark border. Any other background gets
    // a light one.
    val imageBorder = if (background.luminance() > 0.4f) Color.Black.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.25f)
    val visiblePreview = transientPreview ?: preview
    // The bitmap is rebuilt only when the shown preview changes. A transient preview takes
    // precedence over the committed one.
    val image = remember(visiblePreview) { visiblePreview?.toImageBitmap() }
    val focusRequester = remember { FocusRequester() }
    val editorWindow = LocalEditorWindow.current
    val canvasInput = remember(editorWindow) { EditorCanvasInput(editorWindow) }
    // Each window gets its own input helper, which is released when the window changes or the
    // canvas leaves composition.
    DisposableEffect(canvasInput) {
        onDispose {
            canvasInput.dispose()
        }
    }
    val density = LocalDensity.current.density
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    val dragPoints = remember { mutableStateOf(listOf<Offset>()) }
    val hoverPoint = remember { mutableStateOf<Offset?>(null) }
    val spacePressed = remember { mutableStateOf(false) }
    val altPressed = remember { mutableStateOf(false) }
    val gestureCancelled = remember { mutableStateOf(false) }
    val movingBounds = remember { mutableStateOf<Rect?>(null) }
    val movedLayerRef = remember { mutableStateOf<EditorLayer?>(null) }
    val draggingCanvas = remember { mutableStateOf(false) }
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

    DisposableEffect(tools, focusRequester) {
        // Returns keyboard focus to the canvas when its window is focused again.
        val observer = PropertyChangeListener { event ->
            if (event.newValue == null) {
                // A null new value means no window of this application has focus, so any transient
                // preview is dropped.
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
    // The document is centred in the viewport and then shifted by pan. A 1000 px viewport with a
    // 500 px document at zoom 1 gives x = 250.
    val imageOrigin = Offset(
        (viewport.value.width - snapshot.width * tools.zoom) / 2f,
        (viewport.value.height - snapshot.height * tools.zoom) / 2f,
    ) + tools.pan
    // This converts the hover position from screen coordinates to document pixels.
    val imagePoint = hoverPoint.value?.let { point ->
        (point - imageOrigin) / tools.zoom
    }
    // The range is half-open, so a point exactly on the right or bottom edge is outside.
    val overCanvas = imagePoint?.let { point ->
        point.x >= 0f &&
            point.y >= 0f &&
            point.x < snapshot.width.toFloat() &&
            point.y < snapshot.height.toFloat()
    } ?: false
    val overCrop = imagePoint != null && tools.pendingCrop?.contains(imagePoint) == true
    val brushCursor = tools.tool in brushTools && !spacePressed.value && !altPressed.value
    val transformBounds = movingBounds.value ?: snapshot.activeLayer?.let(::editorBounds)
    val handleBounds = when {
        tools.tool == EditorTool.Crop && tools.cropMode != EditorCropMode.Pixels -> tools.pendingCrop
        tools.tool == EditorTool.Move && tools.showTransformControls && canTransformActiveLayer(snapshot) -> transformBounds
        else -> null
    }
    // The handle hit radius is 7 dp on screen, converted to image units. At zoom 2 and density 1
    // this is 3.5 image pixels.
    val hoveredHandle = if (handleBounds != null && imagePoint != null) transformHandleAt(handleBounds, imagePoint, 7f * density / tools.zoom) else null
    // Transparent cursor that hides the system pointer while a brush is over the document.
    val brushCursorIcon = remember {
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
    val cursor = remember(tools.tool, spacePressed.value, altPressed.value, overCanvas, hoveredHandle, brushCursor, overCrop) {
        // The branches are in priority order: panning beats handles, handles beat crop move, and
        // crop move beats the brush cursor.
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

    LaunchedEffect(tools.fitRequest, snapshot.width, snapshot.height, density, viewport.value) {
        if (viewport.value.width <= 0 || viewport.value.height <= 0 || !snapshot.hasDocument) return@LaunchedEffect
        // The fit runs once per request. Without this guard, every later viewport resize would
        // reset the user's zoom and pan. The early return above leaves the request pending until a
        // document and a non-empty viewport exist.
        if (tools.fitApplied == tools.fitRequest) return@LaunchedEffect
        // This leaves a 96 dp margin in total. With a 1000x800 viewport, density 1 and a 2000x1000
        // document, the result is min(904/2000, 704/1000) = 0.452. The coerceAtLeast keeps the
        // ratio positive when the viewport is smaller than the margin.
        val fit = min(
            (viewport.value.width - 96f * density).coerceAtLeast(1f) / snapshot.width,
            (viewport.value.height - 96f * density).coerceAtLeast(1f) / snapshot.height,
        ).coerceIn(0.02f, 8f)
        tools.zoom = fit
        tools.pan = Offset.Zero
        tools.fitApplied = tools.fitRequest
    }
    // This mirrors the focus state after every composition, so a change of inputEnabled alone also
    // reaches canvasInput.
    SideEffect {
        canvasInput.canvasFocused = tools.canvasFocused && inputEnabled
    }
    // Disabling input cancels any gesture in progress and forgets held modifier keys.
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
    // A tool change or an explicit focus request clears any transient preview and gives focus to
    // the canvas. This is skipped while input is disabled.
    LaunchedEffect(tools.tool, tools.focusCanvasRequest) {
        if (!inputEnabled) return@LaunchedEffect
        latestClearPreview.value()
        focusRequester.requestFocus()
    }
    // When a parameterized tool's settings become invalid, the current stroke is cancelled rather
    // than finished.
    LaunchedEffect(tools.tool, tools.toolParametersValid) {
        if (tools.tool in editorParameterizedDrawingTools && !tools.toolParametersValid) {
            gestureCancelled.value = true
            dragPoints.value = emptyList()
            latestClearPreview.value()
        }
    }
    LaunchedEffect(tools.tool) {
        if (tools.tool != EditorTool.Crop) tools.cancelCropDraft()
    }
    LaunchedEffect(tools.pendingCrop) {
        if (tools.pendingCrop == null) tools.pendingCropRevision = null
    }
    // A crop draft belongs to the revision it was drawn on. Any other revision, or a draft with no
    // recorded revision, is discarded.
    LaunchedEffect(snapshot.revision) {
        if (tools.pendingCrop == null) return@LaunchedEffect
        val draftRevision = tools.pendingCropRevision
        if (draftRevision == null || draftRevision != snapshot.revision) {
            tools.cancelCropDraft()
            tools.setStatus("文档已更新，请重新选择裁剪范围")
        }
    }
    LaunchedEffect(tools.confirmCropRequest) {
        if (tools.pendingCrop == null) return@LaunchedEffect
        // The confirmation runs later than the key press, so input state and busy state are
        // checked again using the latest values.
        if (tools.tool != EditorTool.Crop || !latestInputEnabled.value || latestBusy.value) return@LaunchedEffect
        // A draft made against an older revision is ignored without a message. The revision effect
        // above already reports that case.
        if (tools.pendingCropRevision != latestSnapshot.value.revision) return@LaunchedEffect
        val confirmedCommand = cropCommand(tools, latestSnapshot.value)
        if (confirmedCommand == null) {
            tools.setStatus(cropOutputError(tools, latestSnapshot.value) ?: "请重新设置裁剪范围。")
            return@LaunchedEffect
        }
        // The command is built before the draft is cleared, because cropCommand reads the pending
        // crop from tools.
        tools.cancelCropDraft()
        latestExecute.value(confirmedCommand)
    }
    // The key is a Boolean, so this effect restarts only when the need for marching ants appears
    // or goes away. A snapshot update that leaves the selection in place does not restart the
    // loop.
    LaunchedEffect(snapshot.selection != null || dragPoints.value.isNotEmpty() || tools.pendingCrop != null) {
        if (snapshot.selection == null && dragPoints.value.isEmpty() && tools.pendingCrop == null) return@LaunchedEffect
        // The offset steps through 0..9, one step every 24 ms, so the cycle repeats every 240 ms.
        // For example, a frame time of 1_000_000_000 ns gives 41 % 10 = 1.
        while (isActive) withFrameNanos { antsOffset.value = (it / 24_000_000L % 10).toFloat() }
    }
    // On Mac the hints show modifier symbols, and elsewhere they show key names.
    val altHint = if (shortcuts.platform == EditorShortcutPlatform.Mac) "⌥" else "Alt"
    val constrainHint = if (shortcuts.platform == EditorShortcutPlatform.Mac) "⇧" else "Shift"
    // The first matching state decides the hint. Panning and a pending edit override every
    // tool-specific hint.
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

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { viewport.value = it }
            .focusRequester(focusRequester)
            .onFocusChanged { state ->
                tools.canvasFocused = state.hasFocus
                canvasInput.canvasFocused = inputEnabled && state.hasFocus
                // A key-up can be missed after focus leaves, so the Space and Alt flags and any
                // gesture in progress are reset here.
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
                val action = shortcuts.resolve(event)
                // AWT typed-character events are consumed here, before any other check. Only the
                // pressed and released events reach the handling below, and typed characters never
                // leave the canvas.
                if (event.awtEventOrNull?.id == KeyEvent.KEY_TYPED) return@onKeyEvent true
                if (event.key == Key.Spacebar) {
                    spacePressed.value = event.type == KeyEventType.KeyDown
                    return@onKeyEvent true
                }
                if (event.key == Key.AltLeft || event.key == Key.AltRight) {
                    altPressed.value = event.type == KeyEventType.KeyDown
                    // The Alt state is tracked but the event is not consumed, so it still
                    // propagates.
                    return@onKeyEvent false
                }
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                if (snapshot.pendingEdit != null && event.key == Key.Escape) {
                    gestureCancelled.value = true
                    movingBounds.value = null
                    dragPoints.value = emptyList()
                    clearTransientPreview()
                    // The gesture state is always reset. The edit itself is cancelled only when
                    // the canvas is not busy.
                    if (!busy) onCancelEdit()
                    return@onKeyEvent true
                }
                if (snapshot.pendingEdit != null && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
                    // Enter is always consumed. It confirms only when no drag or layer move is in
                    // progress.
                    if (!busy && dragPoints.value.isEmpty() && movingBounds.value == null) onConfirmEdit()
                    return@onKeyEvent true
                }
                // While an edit is pending, every other key is consumed. Only the arrow keys and
                // the Fit and ActualSize shortcuts pass through to the handling below.
                if (snapshot.pendingEdit != null && event.key !in setOf(Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown) && action !in setOf(EditorShortcutAction.Fit, EditorShortcutAction.ActualSize)) {
                    return@onKeyEvent true
                }
                if (action != null) return@onKeyEvent handleShortcut(snapshot, tools, busy, execute, action)
                // Modifier combinations that resolve to no shortcut are left for others to handle.
                // Only unmodified keys reach the branches below.
                if (event.isCtrlPressed || event.isMetaPressed || event.isAltPressed) return@onKeyEvent false
                when {
                    event.key == Key.Escape -> {
                        // This is read before the drafts are cleared. One Escape discards the drag
                        // or crop draft, and only an Escape with nothing to discard clears the
                        // selection.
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
                    event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                        if (tools.tool != EditorTool.Crop || tools.pendingCrop == null) return@onKeyEvent false
                        // 参数无效时不递增确认请求。
                        if (!busy && dragPoints.value.isEmpty()) {
                            val cropError = cropOutputError(tools, snapshot)
                            if (cropError == null) tools.confirmCropRequest++ else tools.setStatus(cropError)
                        }
                        true
                    }
                    event.key in setOf(Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown) -> {
                        val activeBounds = tools.pendingCrop
                        val activeLayer = snapshot.activeLayer
                        when {
                            tools.tool == EditorTool.Crop && activeBounds != null -> {
                                // The key is still consumed here, so arrow presses do not move
                                // focus while the crop cannot be moved.
                                if (busy || !tools.canvasFocused || dragPoints.value.isNotEmpty()) return@onKeyEvent true
                                if (tools.pendingCropRevision != snapshot.revision) {
                                    tools.cancelCropDraft()
                                    tools.setStatus("文档已更新，请重新设置裁剪范围。")
                                    return@onKeyEvent true
                                }
                                val invalidReason = cropOutputError(tools, snapshot)
                                if (invalidReason != null) {
                                    tools.setStatus(invalidReason)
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
                                // The move is clamped so the box stays inside the document. With
                                // left = 3 and Shift+Left, the step of -10 becomes -3 and the box
                                // stops at 0. With width 100 and right = 95, the step of +10
                                // becomes +5.
                                val dx = rawDx.coerceIn(-activeBounds.left, snapshot.width - activeBounds.right)
                                val dy = rawDy.coerceIn(-activeBounds.top, snapshot.height - activeBounds.bottom)
                                val movedBounds = activeBounds.translate(Offset(dx, dy))
                                tools.pendingCrop = movedBounds
                                // The reference bounds follow the moved box so that later crop
                                // adjustments start from the new position.
                                tools.cropReferenceBounds = movedBounds
                                true
                            }
                            // A locked layer, or a busy state, falls through to the else branch,
                            // so the key is left unconsumed.
                            !busy && tools.tool == EditorTool.Move && activeLayer != null && !isLayerLocked(snapshot, activeLayer) -> {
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
                    event.key in setOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine) -> {
                        // Shift+digit is not consumed. The digits 1–9 map to 0.1–0.9, and 0 maps
                        // to full opacity.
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
                    // The order of checks is lock first, then clearing the selection, then
                    // deleting the layer. With a selection present, the layer is never deleted.
                    event.key == Key.Backspace || event.key == Key.Delete -> {
                        if (!busy) snapshot.activeLayer?.let { layer ->
                            when {
                                isLayerLocked(snapshot, layer) -> {
                                    tools.setStatus("图层或其父组已锁定，请先解锁。")
                                }
                                snapshot.selection != null -> {
                                    when {
                                        layer.type == "pixel" && snapshot.supports("clear_pixels") ->
                                            execute(editorCommand("clear_pixels", "layerId" to layer.id))

                                        layer.type == "pixel" ->
                                            tools.setStatus("当前编辑引擎不支持清除选区像素。")

                                        layer.type in setOf("text", "vector", "smartObject") && snapshot.supports("rasterize_layer") ->
                                            tools.setStatus("请右键图层，选择“栅格化图层”后再清除选区。")

                                        else ->
                                            tools.setStatus("当前图层不能直接清除选区像素，请选择像素图层；文字、形状或智能对象需先手动栅格化。")
                                    }
                                }
                                snapshot.supports("delete_layer") -> execute(EditorCommands.deleteLayer(layer.id))
                                else -> tools.setStatus("当前编辑引擎不支持删除图层。")
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .pointerHoverIcon(cursor)
            .pointerInput(snapshot.width, snapshot.height, tools.tool, density) {
                editorCanvasPointerInput(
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
                )
            },
    ) {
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
