/*
 * Turns pointer events on the editor canvas into view changes (pan and zoom), colour sampling and
 * editor commands. One suspend loop reads each event and keeps the gesture's progress in local
 * variables. Press decides which kind of gesture starts, Move updates shared Compose state and
 * throttled previews, and Release runs the final command. The canvas draws stroke points, moving
 * bounds, the crop frame and the panning flag from the MutableState fields. resetGesture and the
 * finally block clear that state, so an interrupted gesture leaves nothing drawn.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorHitTestResult
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.EditorSnapshot

/**
 * Callbacks, busy flags and the snapshot are read through State.value on every event, so one
 * handler instance always acts on what the latest composition supplied.
 */
internal class EditorCanvasPointerHandler(
    private val tools: EditorToolState,
    private val focus: FocusRequester,
    private val displayDensity: Float,
    private val shortcuts: EditorShortcuts,
    private val altLabel: String,
    private val latestInputEnabled: State<Boolean>,
    private val cancelGesture: MutableState<Boolean>,
    private val gestureLayer: MutableState<EditorLayer?>,
    private val movingBounds: MutableState<Rect?>,
    private val points: MutableState<List<Offset>>,
    private val isPanning: MutableState<Boolean>,
    private val latestClearPreview: State<() -> Unit>,
    private val pointer: MutableState<Offset?>,
    private val altHeld: MutableState<Boolean>,
    private val latestSnapshot: State<EditorSnapshot>,
    private val latestBusy: State<Boolean>,
    private val spaceHeld: MutableState<Boolean>,
    private val latestPreview: State<EditorPreview?>,
    private val latestHitTest: State<((Float, Float) -> EditorHitTestResult)?>,
    private val latestExecute: State<(EditorCommand) -> Unit>,
    private val latestRequestPreview: State<(EditorCommand) -> Unit>
) : PointerInputEventHandler {
    /**
     * The loop never exits on its own; it ends only when the pointer input coroutine is cancelled,
     * which is why teardown sits in the finally block.
     */
    override suspend fun PointerInputScope.invoke() {
        var dragging = false
        // Move and Release are honoured only for the pointer that pressed, so another pointer
        // cannot steer or end the gesture.
        var gesturePointerId: PointerId? = null
        var gestureUsesMiddleButton = false
        var panGesture = false
        var sampleGesture = false
        var previousPosition = Offset.Zero
        var startPosition = Offset.Zero
        var startLayerBounds: Rect? = null
        var gestureLayerId: String? = null
        // This is the snapshot revision at press; if the document changes before release, any
        // gesture except a pan is dropped instead of executed.
        var gestureRevision = 0L
        var transformHandle: EditorTransformHandle? = null
        var cropStartBounds: Rect? = null
        var cropHandle: EditorTransformHandle? = null
        var selectionMode = EditorSelectionMode.Replace
        // Modifiers are frozen at press for the selection mode and the rectangle constraints,
        // while the Move tool's resize reads Shift live.
        var shiftAtPress = false
        var altAtPress = false
        var lastPreviewTime = 0L
        // These three values are the last Move-tool click, kept across gestures for double-click
        // detection on text layers.
        var lastClickTime = 0L
        var lastClickPosition = Offset.Zero
        var lastClickLayerId: String? = null

        // The document is centred at the current zoom, then shifted by pan; for example, a 1000 px
        // canvas and a 400 px document at zoom 2 give x = (1000 - 800) / 2 = 100 plus pan.x.
        fun origin(): Offset =
            Offset(
                (size.width - latestSnapshot.value.width * tools.zoom) / 2f,
                (size.height - latestSnapshot.value.height * tools.zoom) / 2f
            ) + tools.pan

        // This inverts screen = origin + document * zoom; with origin.x 100 and zoom 2, screen x
        // 300 maps to document x 100.
        fun documentPoint(position: Offset): Offset =
            (position - origin()) / tools.zoom

        // Zooms so that the document point under the cursor stays in place.
        fun zoomAt(position: Offset, next: Float) {
            // The anchor must be taken before tools.zoom changes, because documentPoint divides by
            // the current zoom.
            val anchor = documentPoint(position)
            val zoom = next.coerceIn(0.02f, 16f)
            tools.zoom = zoom
            val newOrigin = Offset(
                (size.width - latestSnapshot.value.width * zoom) / 2f,
                (size.height - latestSnapshot.value.height * zoom) / 2f
            )
            // Solves position = newOrigin + pan + anchor * zoom for pan; with a 1000 px canvas, a
            // 400 px document and zoom going from 1 to 2 with the cursor at x 400, the anchor is
            // 100, newOrigin is 100 and pan becomes 100, so x 400 still shows document x 100.
            tools.pan = position - newOrigin - anchor * zoom
        }

        // Picks the foreground colour from the preview pixel under the cursor.
        fun sample(position: Offset) {
            val point = documentPoint(position)
            val layerPreview = latestPreview.value ?: return
            // The half-open ranges reject points on or past the right and bottom edges, so
            // sampling happens only inside the document.
            if (
                point.x !in 0f..<latestSnapshot.value.width.toFloat() ||
                point.y !in 0f..<latestSnapshot.value.height.toFloat()
            ) {
                return
            }
            // The preview can have a different resolution from the document; a 2000 px document
            // with a 500 px preview maps x 1000 to pixel 250, and coerceIn guards rounding at the
            // edges.
            val x = (point.x * layerPreview.width / latestSnapshot.value.width)
                .toInt()
                .coerceIn(0, layerPreview.width - 1)
            val y = (point.y * layerPreview.height / latestSnapshot.value.height)
                .toInt()
                .coerceIn(0, layerPreview.height - 1)
            // Pixels are stored row by row at four bytes each, in RGBA order.
            val index = (y * layerPreview.width + x) * 4
            val alpha = layerPreview.rgba[index + 3].toInt() and 0xff
            if (alpha == 0) {
                tools.status = "当前位置透明，未改变前景色"
                return
            }
            // Only RGB goes into the hex string; alpha is dropped.
            tools.colorHex = "#%02X%02X%02X".format(
                layerPreview.rgba[index].toInt() and 0xff,
                layerPreview.rgba[index + 1].toInt() and 0xff,
                layerPreview.rgba[index + 2].toInt() and 0xff
            )
            tools.status = "已采样前景色 ${tools.colorHex}"
        }

        // Clears the per-gesture flags and the shared drawing state; the frozen modifiers,
        // selectionMode and click history are kept.
        fun resetGesture() {
            dragging = false
            gesturePointerId = null
            panGesture = false
            sampleGesture = false
            transformHandle = null
            cropHandle = null
            cropStartBounds = null
            startLayerBounds = null
            gestureLayerId = null
            points.value = emptyList()
            tools.cropGestureBounds = null
            gestureLayer.value = null
            movingBounds.value = null
            isPanning.value = false
        }

        // Live previews are throttled to one request every 50 ms.
        fun requestPreview(command: EditorCommand?, now: Long) {
            // Requests inside the window are dropped, not queued; moves at 0, 30 and 60 ms send
            // previews at 0 and 60 only, and Release executes the final state anyway.
            if (command == null || now - lastPreviewTime < 50) return
            lastPreviewTime = now
            latestRequestPreview.value(command)
        }

        // The rectangle tools draw square with Shift and from the centre with Alt.
        fun gestureEnd(start: Offset, end: Offset): Offset =
            if (tools.tool in setOf(EditorTool.RectangleSelect, EditorTool.EllipseSelect, EditorTool.Rectangle, EditorTool.Ellipse)) {
                // Centre drawing is turned off for the selection tools, since Alt already picks
                // Subtract mode for them.
                constrainedEditorRect(start, end, shiftAtPress, altAtPress && tools.tool !in editorSelectionTools).bottomRight
            } else end

        // Uses the same constrained rectangle as gestureEnd, so both stored corners agree.
        fun gestureStart(start: Offset, end: Offset): Offset =
            if (tools.tool in setOf(EditorTool.RectangleSelect, EditorTool.EllipseSelect, EditorTool.Rectangle, EditorTool.Ellipse)) {
                constrainedEditorRect(start, end, shiftAtPress, altAtPress && tools.tool !in editorSelectionTools).topLeft
            } else start

        // Returns null when no stroke exists; requestPreview and Release treat that as nothing to
        // do.
        fun gestureCommand(snapshot: EditorSnapshot): EditorCommand? {
            val stroke = points.value
            if (stroke.isEmpty()) return null
            val start = stroke.first()
            val end = stroke.last()
            return editorGestureCommand(snapshot, tools, snapshot.activeLayerId, start, end, stroke, selectionMode)
        }

        try {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the first change of each event is looked at.
                    val change = event.changes.firstOrNull() ?: continue
                    val snapshot = latestSnapshot.value
                    val position = change.position
                    when (event.type) {
                        PointerEventType.Enter, PointerEventType.Exit -> {
                            // The hover position is cleared on exit, so nothing tracks a pointer
                            // outside the canvas.
                            pointer.value = if (event.type == PointerEventType.Enter) position else null
                        }

                        PointerEventType.Scroll -> {
                            if (!latestInputEnabled.value || !snapshot.hasDocument) continue
                            // Wheel up zooms in by 10 % around the cursor.
                            val delta = change.scrollDelta.y
                            // With zoom 1, one wheel step up gives 1.1 and one step down about
                            // 0.909; a zero vertical delta changes nothing but is still consumed.
                            if (delta != 0f) zoomAt(position, tools.zoom * if (delta < 0f) 1.1f else 1f / 1.1f)
                            change.consume()
                        }

                        PointerEventType.Press -> {
                            // A press during an active gesture is ignored, so a second button or
                            // pointer cannot restart it.
                            if (dragging || !latestInputEnabled.value || !snapshot.hasDocument) continue
                            focus.requestFocus()
                            val buttons = event.buttons
                            // A right mouse button pressed alone starts no gesture.
                            if (change.type == PointerType.Mouse && buttons.isSecondaryPressed && !buttons.isPrimaryPressed) continue
                            val document = documentPoint(position)
                            // The cancel flag is cleared at each new press, so an earlier cancel
                            // cannot abort this gesture.
                            cancelGesture.value = false
                            gesturePointerId = change.id
                            gestureUsesMiddleButton = change.type == PointerType.Mouse && buttons.isTertiaryPressed
                            shiftAtPress = event.keyboardModifiers.isShiftPressed
                            altAtPress = event.keyboardModifiers.isAltPressed || altHeld.value
                            startPosition = position
                            previousPosition = position
                            gestureRevision = snapshot.revision
                            // dragging is set before the tool branches; every branch that starts
                            // no drag sets it back to false.
                            dragging = true
                            change.consume()
                            // The middle button, a held Space or the Hand tool pan regardless of
                            // the selected tool.
                            if (gestureUsesMiddleButton || spaceHeld.value || tools.tool == EditorTool.Hand) {
                                panGesture = true
                                isPanning.value = true
                                continue
                            }
                            if (tools.tool == EditorTool.Zoom) {
                                // A click zooms by one step of 1.25 (divided with Alt) at the
                                // cursor and starts no drag.
                                zoomAt(position, tools.zoom * if (altAtPress) 1f / 1.25f else 1.25f)
                                dragging = false
                                continue
                            }
                            // Alt-click with Clone or Heal only stores the source point and paints
                            // nothing.
                            if ((tools.tool == EditorTool.Clone || tools.tool == EditorTool.Heal) && altAtPress) {
                                tools.cloneSource = document
                                tools.status = "已设置源点 ${document.x.toInt()}, ${document.y.toInt()}"
                                dragging = false
                                continue
                            }
                            // dragging stays true here, so later Moves keep sampling under the
                            // cursor.
                            if (tools.tool == EditorTool.Eyedropper || altAtPress && tools.tool in editorBrushTools) {
                                sampleGesture = true
                                sample(position)
                                continue
                            }
                            // Pan, zoom and sampling are checked first, so they still work while
                            // the editor is busy; only editing gestures are refused.
                            if (latestBusy.value) {
                                dragging = false
                                continue
                            }
                            val active = snapshot.activeLayer
                            when (tools.tool) {
                                EditorTool.Move -> {
                                    // Seven screen pixels converted to document units; at density
                                    // 2 and zoom 2 that is 7 units.
                                    val tolerance = 7f * displayDensity / tools.zoom
                                    val handle = active?.takeIf { tools.showTransformControls && snapshot.canTransformActiveLayer() }
                                        ?.let { transformHandleAt(it.editorBounds(), document, tolerance) }
                                    var layer = active
                                    // Auto-select runs only when no handle was grabbed, so
                                    // grabbing a handle never switches layers.
                                    if (handle == null && tools.autoSelectLayer) {
                                        val hit = latestHitTest.value?.invoke(document.x, document.y)
                                        // The hit-test callback is preferred when it reports a
                                        // result; otherwise the snapshot's layer bounds decide.
                                        val hitId = if (hit?.available == true) hit.layerId else snapshot.hitLayerBounds(document)?.id
                                        snapshot.layers.firstOrNull { it.id == hitId }?.let { target ->
                                            if (target.id != snapshot.activeLayerId && snapshot.supports("select_layer")) {
                                                // selectLayer runs only when the backend supports
                                                // it, but the hit layer is dragged either way.
                                                latestExecute.value(EditorCommands.selectLayer(target.id))
                                            }
                                            layer = target
                                        }
                                    }
                                    val now = event.changes.first().uptimeMillis
                                    // A second click on the same text layer within 400 ms edits its text.
                                    if (layer?.text != null && layer?.id == lastClickLayerId && now - lastClickTime < 400 &&
                                        (position - lastClickPosition).getDistance() < 6f * displayDensity
                                    ) {
                                        tools.editTextRequest = layer?.id
                                        resetGesture()
                                        continue
                                    }
                                    // Every Move-tool press that is not a double-click updates the
                                    // history, including presses that find nothing draggable.
                                    lastClickTime = now
                                    lastClickPosition = position
                                    lastClickLayerId = layer?.id
                                    val target = layer
                                    if (target == null || target.type == "group") {
                                        dragging = false
                                        continue
                                    }
                                    if (snapshot.isLayerLocked(target)) {
                                        tools.status = "图层或其父组已锁定，请先解锁。"
                                        dragging = false
                                        continue
                                    }
                                    transformHandle = handle
                                    gestureLayerId = target.id
                                    gestureLayer.value = target
                                    // Move derives bounds from this starting rectangle, and
                                    // Release compares against it to skip unchanged results.
                                    startLayerBounds = target.editorBounds()
                                }

                                EditorTool.Crop -> {
                                    val pending = tools.pendingCrop
                                    val tolerance = 7f * displayDensity / tools.zoom
                                    // Pixels crop mode offers no handles.
                                    cropHandle = pending?.takeIf { tools.cropMode != EditorCropMode.Pixels }
                                        ?.let { transformHandleAt(it, document, tolerance) }
                                    // A starting frame is kept only for a handle grab, a press
                                    // inside the draft or Pixels mode; otherwise null is passed on
                                    // to cropGestureFrame.
                                    cropStartBounds = pending?.takeIf { cropHandle != null || it.contains(document) || tools.cropMode == EditorCropMode.Pixels }
                                }

                                EditorTool.Text -> {
                                    // The Text tool only records where text goes and starts no
                                    // drag.
                                    tools.textPosition = document
                                    dragging = false
                                }

                                else -> {
                                    if (tools.tool in editorParameterizedDrawingTools && !tools.toolParametersValid) {
                                        tools.status = tools.toolParameterError
                                        dragging = false
                                        continue
                                    }
                                    // Selection tools still work on locked layers.
                                    if (tools.tool !in editorSelectionTools && active != null && snapshot.isLayerLocked(active)) {
                                        tools.status = "图层或其父组已锁定，请先解锁。"
                                        dragging = false
                                        continue
                                    }
                                    if (tools.tool == EditorTool.Clone && tools.cloneSource == null) {
                                        tools.status = "请先按住 $altLabel 点击设置源点"
                                        dragging = false
                                        continue
                                    }
                                    // Shift with Alt gives Intersect, Shift alone Add and Alt
                                    // alone Subtract; with neither, the tool's own mode applies.
                                    selectionMode = when {
                                        shiftAtPress && altAtPress -> EditorSelectionMode.Intersect
                                        shiftAtPress -> EditorSelectionMode.Add
                                        altAtPress -> EditorSelectionMode.Subtract
                                        else -> tools.selectionMode
                                    }
                                    // The stroke starts at the press point, and Move extends only
                                    // a non-empty stroke.
                                    points.value = listOf(document)
                                }
                            }
                        }

                        PointerEventType.Move -> {
                            pointer.value = position
                            // The hover position updates for every move, but only the gesture's
                            // own pointer drives the drag.
                            if (!dragging || change.id != gesturePointerId) continue
                            // A cancel or disabled input mid-drag drops the gesture without
                            // running any command.
                            if (cancelGesture.value || !latestInputEnabled.value) {
                                resetGesture()
                                latestClearPreview.value()
                                continue
                            }
                            change.consume()
                            val document = documentPoint(position)
                            val startDocument = documentPoint(startPosition)
                            val now = change.uptimeMillis
                            when {
                                // Panning adds raw screen deltas; pan is in screen pixels, not
                                // document units.
                                panGesture -> tools.pan += position - previousPosition
                                sampleGesture -> sample(position)
                                tools.tool == EditorTool.Move -> {
                                    val initial = startLayerBounds ?: continue
                                    val layerId = gestureLayerId ?: continue
                                    val handle = transformHandle
                                    val bounds = if (handle != null) {
                                        // Corners keep the aspect; Shift frees it.
                                        resizedEditorBounds(initial, handle, document, keepAspect = !event.keyboardModifiers.isShiftPressed)
                                    } else {
                                        // A 100 px drag at zoom 2 moves the layer 50 document
                                        // units.
                                        initial.translate((position - startPosition) / tools.zoom)
                                    }
                                    movingBounds.value = bounds
                                    requestPreview(
                                        if (handle != null) transformCommand(layerId, bounds)
                                        else EditorCommands.moveLayer(layerId, bounds.left, bounds.top),
                                        now,
                                    )
                                }
                                tools.tool == EditorTool.Crop -> {
                                    tools.cropGestureBounds = cropGestureFrame(
                                        tools, snapshot, startDocument, document, cropStartBounds, cropHandle,
                                        event.keyboardModifiers.isShiftPressed,
                                    )
                                }
                                points.value.isNotEmpty() -> {
                                    points.value = when (tools.tool) {
                                        // Freehand tools keep every point, while shape and
                                        // selection tools keep just two constrained corners.
                                        EditorTool.Brush, EditorTool.Eraser, EditorTool.Clone, EditorTool.Heal, EditorTool.Lasso ->
                                            points.value + document
                                        else -> listOf(gestureStart(startDocument, document), gestureEnd(startDocument, document))
                                    }
                                    // Only brush and shape tools get live previews; selections do
                                    // not.
                                    if (tools.tool in editorBrushTools || tools.tool == EditorTool.Rectangle || tools.tool == EditorTool.Ellipse) {
                                        requestPreview(gestureCommand(snapshot), now)
                                    }
                                }
                            }
                            // Only the pan branch reads previousPosition.
                            previousPosition = position
                        }

                        PointerEventType.Release -> {
                            if (!dragging || change.id != gesturePointerId) continue
                            change.consume()
                            // && binds tighter than ||, so a revision change cancels every gesture
                            // except a pan, and pans are never cancelled by it.
                            val cancelled = cancelGesture.value || !latestInputEnabled.value || snapshot.revision != gestureRevision && !panGesture
                            val document = documentPoint(position)
                            when {
                                cancelled || panGesture || sampleGesture -> Unit
                                tools.tool == EditorTool.Move -> {
                                    val bounds = movingBounds.value
                                    val layerId = gestureLayerId
                                    // No command runs if the layer was never moved (movingBounds
                                    // null), ended where it started, or the editor is busy.
                                    if (bounds != null && layerId != null && bounds != startLayerBounds && !latestBusy.value) {
                                        latestExecute.value(
                                            if (transformHandle != null) transformCommand(layerId, bounds)
                                            else EditorCommands.moveLayer(layerId, bounds.left, bounds.top),
                                        )
                                    }
                                }
                                tools.tool == EditorTool.Crop -> {
                                    // With no Move event in between, the frame is computed from
                                    // the release point.
                                    val frame = tools.cropGestureBounds ?: cropGestureFrame(
                                        tools, snapshot, documentPoint(startPosition), document, cropStartBounds, cropHandle,
                                        event.keyboardModifiers.isShiftPressed,
                                    )
                                    // A plain click without a frame leaves the draft as it was.
                                    if (frame != null && (position - startPosition).getDistance() > 2f) {
                                        tools.pendingCrop = frame
                                        // The draft remembers the revision it was drawn against.
                                        tools.pendingCropRevision = snapshot.revision
                                        tools.cropReferenceBounds = frame
                                    }
                                }
                                // If the editor is busy at release, the gesture is dropped rather
                                // than queued.
                                !latestBusy.value -> gestureCommand(snapshot)?.let { latestExecute.value(it) }
                            }
                            resetGesture()
                            latestClearPreview.value()
                        }

                        else -> Unit
                    }
                }
            }
        } finally {
            // This repeats resetGesture's shared-state cleanup and clears the preview when the
            // coroutine is cancelled mid-gesture.
            points.value = emptyList()
            tools.cropGestureBounds = null
            gestureLayer.value = null
            movingBounds.value = null
            isPanning.value = false
            latestClearPreview.value()
        }
    }
}
