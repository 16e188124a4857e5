package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorHitTestResult
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.EditorSnapshot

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
    private val latestHitTest: State<(Float, Float) -> EditorHitTestResult?>,
    private val latestExecute: State<(EditorCommand) -> Unit>,
    private val latestRequestPreview: State<(EditorCommand) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var dragging = false
        var gesturePointerId: PointerId? = null
        var gestureUsesMiddleButton = false
        var gestureStartedWithAwt = false
        var panGesture = false
        var sampleGesture = false
        var previousPosition = Offset.Zero
        var startPosition = Offset.Zero
        var startLayerBounds: Rect? = null
        var gestureLayerId: Long? = null
        var gestureRevision = 0L
        var transformHandle: TransformHandle? = null
        var cropStartBounds: Rect? = null
        var cropHandle: CropHandle? = null
        var selectionMode = EditorSelectionMode.Replace
        var shiftAtPress = false
        var altAtPress = false
        var lastPreviewTime = 0L
        var lastClickTime = 0L
        var lastClickPosition = Offset.Zero
        var lastClickLayerId: Long? = null

        // Canvas pixel of document (0,0): the scaled document is centred in the canvas, then
        // shifted by pan. For example, a canvas 800 wide, a document 400 wide, zoom 1 and pan 0
        // give x = 200.
        fun origin(): Offset =
            Offset(
                (size.width - latestSnapshot.value.width * tools.zoom) / 2f,
                (size.height - latestSnapshot.value.height * tools.zoom) / 2f
            ) + tools.pan

        fun documentPoint(position: Offset): Offset =
            (position - origin()) / tools.zoom

        // Zooms so that the document point under the cursor stays in place.
        fun zoomAt(position: Offset, next: Float) {
            val anchor = documentPoint(position)
            val zoom = next.coerceIn(0.02f, 16f)
            tools.zoom = zoom
            val newOrigin = Offset(
                (size.width - latestSnapshot.value.width * zoom) / 2f,
                (size.height - latestSnapshot.value.height * zoom) / 2f
            )
            tools.pan = position - newOrigin - anchor * zoom
        }

        // Picks the foreground colour from the preview pixel under the cursor.
        fun sample(position: Offset) {
            val point = documentPoint(position)
            val layerPreview = latestPreview.value ?: return
            if (
                point.x !in 0f..<latestSnapshot.value.width.toFloat() ||
                point.y !in 0f..<latestSnapshot.value.height.toFloat()
            ) {
                return
            }
            // The preview may differ in size from the document, so scale into preview pixels. The
            // clamp keeps edge rounding inside the buffer.
            val x = (point.x * layerPreview.width / latestSnapshot.value.width)
                .toInt()
                .coerceIn(0, layerPreview.width - 1)
            val y = (point.y * layerPreview.height / latestSnapshot.value.height)
                .toInt()
                .coerceIn(0, layerPreview.height - 1)
            // Four RGBA bytes per pixel, row by row. For example, x=2, y=1 and width 10 give index
            // 48.
            val index = (y * layerPreview.width + x) * 4
            val alpha = layerPreview.rgba[index + 3].toInt() and 0xff
            // A fully transparent pixel leaves the foreground colour unchanged.
            if (alpha == 0) {
                tools.status = "当前位置透明，未改变前景色"
                return
            }
            tools.colorHex = "#%02X%02X%02X".format(
                layerPreview.rgba[index].toInt() and 0xff,
                layerPreview.rgba[index + 1].toInt() and 0xff,
                layerPreview.rgba[index + 2].toInt() and 0xff
            )
            tools.status = "已采样前景色 ${tools.colorHex}"
        }

        try {
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent().changes.any { pressedChange ->
                        if (pressedChange.type == PointerType.Mouse ||
                            pressedChange.pressed ||
                            !pressedChange.previousPressed
                        ) {
                            return@any false
                        }
                        pressedChange.id == gesturePointerId
                    }
                }
            }
        } finally {
            points.value = emptyList()
            tools.cropGestureBounds = null
            gestureLayer.value = null
            movingBounds.value = null
            isPanning.value = false
            latestClearPreview.value()
        }
    }
}
