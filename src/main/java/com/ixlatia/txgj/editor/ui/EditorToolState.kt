/*
 * Holds the editor's tool, color, crop and viewport settings, mostly as Compose snapshot state, so
 * views that read them recompose when they change. Assigning `tool` saves the outgoing brush
 * tool's size, opacity and softness, then loads the incoming one's. It also clears both tools'
 * invalid-parameter marks and remembers the latest selection or shape tool. Validity is kept per
 * tool in an immutable map that is replaced on every change. Integer request counters are
 * incremented to signal the view layer.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

/**
 * Snapshot-backed editor tool, crop and viewport state.
 */
internal class EditorToolState {
    /**
     * Plain map, not snapshot state; only the `tool` setter reads or writes it.
     */
    private val brushSettings = mutableMapOf<EditorTool, EditorBrushSettings>()
    /**
     * Only one focus target is kept at a time; a newer registration replaces the previous owner
     * and request.
     */
    private var canvasFocusOwner: Any? = null
    private var canvasFocusRequest: (() -> Boolean)? = null
    // 每个工具当前处于非法状态的参数键。
    private var invalidToolParameters by mutableStateOf<Map<EditorTool, Set<String>>>(emptyMap())
    private var selectedTool by mutableStateOf(EditorTool.Move)
    var tool: EditorTool
        get() = selectedTool
        set(value) {
            // Re-selecting the current tool returns here, so its invalid marks stay and its brush
            // settings are not reloaded.
            if (selectedTool == value) return
            // 画笔类工具各自保留最近的大小、不透明度与柔边。
            if (selectedTool in editorBrushTools) {
                // This must run before `selectedTool` changes, because size, opacity and softness
                // still hold the outgoing tool's values at this point.
                brushSettings[selectedTool] = EditorBrushSettings(size, opacity, softness)
            }
            // 切换工具时清除新旧工具的非法参数标记。
            invalidToolParameters = invalidToolParameters - selectedTool - value
            selectedTool = value
            if (value in editorBrushTools) {
                // A brush tool visited for the first time gets 24, 1 and 0, the same values the
                // fields start with.
                val settings = brushSettings[value] ?: EditorBrushSettings(size = 24f, opacity = 1f, softness = 0f)
                size = settings.size
                opacity = settings.opacity
                softness = settings.softness
            }
            // 选区工具与形状工具分别记住最近一次的选择。
            when (value) {
                EditorTool.RectangleSelect,
                EditorTool.EllipseSelect -> selectionTool = value
                EditorTool.Rectangle,
                EditorTool.Ellipse -> shapeTool = value
                else -> Unit
            }
        }
    var selectionTool by mutableStateOf(EditorTool.RectangleSelect)
        private set
    var shapeTool by mutableStateOf(EditorTool.Rectangle)
        private set
    var size by mutableStateOf(24f)
    var opacity by mutableStateOf(1f)
    var softness by mutableStateOf(0f)
    var colorHex by mutableStateOf("#000000")
    var backgroundColorHex by mutableStateOf("#FFFFFF")
    var tolerance by mutableStateOf(32f)
    var contiguous by mutableStateOf(true)
    var sampleMerged by mutableStateOf(true)
    var selectionMode by mutableStateOf(EditorSelectionMode.Replace)
    var paintMask by mutableStateOf(false)
    var cloneSource by mutableStateOf<Offset?>(null)
    var status by mutableStateOf<String?>(null)
    var textPosition by mutableStateOf<Offset?>(null)
    var editTextRequest by mutableStateOf<String?>(null)
    var canvasHint by mutableStateOf("空格拖动平移 · 滚轮缩放")
    var canvasFocused by mutableStateOf(false)
    var focusCanvasRequest by mutableStateOf(0)
    var pendingCrop by mutableStateOf<Rect?>(null)
    var pendingCropRevision by mutableStateOf<Long?>(null)
    var confirmCropRequest by mutableStateOf(0)
    var cropMode by mutableStateOf(EditorCropMode.Free)
    var cropRatioPreset by mutableStateOf(EditorCropRatioPreset.Original)
    var cropRatioWidth by mutableStateOf(1f)
    var cropRatioHeight by mutableStateOf(1f)
    var cropPixelWidth by mutableStateOf(0)
    var cropPixelHeight by mutableStateOf(0)
    var cropParametersValid by mutableStateOf(true)
    var cropParameterError by mutableStateOf<String?>(null)
    var cropDraftResetRequest by mutableStateOf(0)
    var cropGestureBounds by mutableStateOf<Rect?>(null)
    /**
     * Unlike its neighbours this is a plain field, so assigning it does not trigger recomposition.
     */
    var cropReferenceBounds: Rect? = null
    var autoSelectLayer by mutableStateOf(true)
    var showTransformControls by mutableStateOf(true)
    var zoom by mutableStateOf(1f)
    var pan by mutableStateOf(Offset.Zero)
    var viewportInitialized = false
    /**
     * Starts at -1, below `fitRequest`'s initial 0.
     */
    var fitApplied = -1
    var fitRequest by mutableStateOf(0)

    /** Falls back to black / white when the hex string cannot be parsed. */
    val color: Color get() = parseEditorColor(colorHex) ?: Color.Black
    val backgroundColor: Color get() = parseEditorColor(backgroundColorHex) ?: Color.White

    /**
     * True when the current tool has no entry in the map, or has an empty set.
     */
    val toolParametersValid: Boolean get() = invalidToolParameters[tool].isNullOrEmpty()
    val toolParameterError: String?
        get() {
            val invalid = invalidToolParameters[tool].orEmpty()
            if (invalid.isEmpty()) return null
            // Names follow this fixed order, not the set's order. For example, invalid {"opacity",
            // "size"} gives 大小（1–256 px）、不透明度（0–100%）. Keys not in this list are left out of the
            // message.
            val names = listOf(
                "size" to "大小（1–256 px）",
                "opacity" to "不透明度（0–100%）",
                "softness" to "柔边（0–100%）",
                "tolerance" to "容差（0–255）"
            ).filter { it.first in invalid }.joinToString("、") { it.second }
            return "请修正${tool.title}参数：$names；可在对应输入框按 Esc 还原。"
        }

    /** Only records validity for the current tool's own parameter keys. */
    fun setToolParameterValidity(parameter: String, valid: Boolean, parameterTool: EditorTool) {
        // Calls for a tool other than the current one, or for a key outside that tool's
        // `parameterKeys()`, change nothing.
        if (parameterTool != tool || parameter !in parameterTool.parameterKeys()) return
        val current = invalidToolParameters[parameterTool].orEmpty()
        val next = if (valid) current - parameter else current + parameter
        // An unchanged set returns here, so no new map is assigned and readers are not
        // invalidated.
        if (next == current) return
        // Empty sets are removed, so the map only holds tools that have at least one invalid key.
        invalidToolParameters = if (next.isEmpty()) {
            invalidToolParameters - parameterTool
        } else {
            invalidToolParameters + (parameterTool to next)
        }
    }

    /**
     * The returned lambda unregisters by identity. It clears the target only if this owner is
     * still the registered one, so a stale unregister cannot remove a newer registration.
     */
    fun registerCanvasFocus(owner: Any, request: () -> Boolean): () -> Unit {
        canvasFocusOwner = owner
        canvasFocusRequest = request
        return {
            if (canvasFocusOwner === owner) {
                canvasFocusOwner = null
                canvasFocusRequest = null
            }
        }
    }

    fun requestCanvasFocus() {
        // 没有已注册的焦点目标或请求失败时，递增计数交给视图层重新请求。
        val accepted = try {
            canvasFocusRequest?.invoke() ?: false
        } catch (e: IllegalStateException) {
            false
        }
        if (!accepted) focusCanvasRequest += 1
    }

    /**
     * Exchanges the raw hex strings, so an unparsable value moves with its slot and falls back to
     * the other default color.
     */
    fun swapColors() { val foreground = colorHex; colorHex = backgroundColorHex; backgroundColorHex = foreground }
    fun resetColors() { colorHex = "#000000"; backgroundColorHex = "#FFFFFF" }

    /**
     * Drops the transient crop draft and asks the view to reset it; crop mode and ratio
     * settings are kept.
     */
    fun cancelCropDraft() {
        pendingCrop = null
        pendingCropRevision = null
        cropGestureBounds = null
        cropReferenceBounds = null
        cropParametersValid = true
        cropParameterError = null
        // The counter changes on every cancel, even when no draft existed, so observers see a new
        // value each time.
        cropDraftResetRequest += 1
    }
}
