/*
 * Wraps an EditorEngine so that document-changing calls run one at a time under a mutex on the IO
 * dispatcher, through operation, and most end with refresh to republish the snapshot and the full
 * preview. UI state is exposed as read-only StateFlows. Two worker coroutines in visualScope read
 * conflated channels of transient-preview and layer-thumbnail requests and render them on IO
 * outside the mutex. A result is published only if the generation, document token and revision
 * stamped on its request still match. operation, clearTransientPreview, refresh and dispose bump
 * the generation counters, so renders already in flight are dropped.
 */
package com.ixlatia.txgj.editor

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Seeded from nanoTime and incremented on each new, opened or recovered document, so each load
 * gets a fresh token. Receipts, requests and extension contexts compare against it to detect a
 * document switch.
 */
internal val DocumentTokens = AtomicLong(System.nanoTime())

/**
 * Clamps the selection to the image and returns null when the clamped area is empty. Example: on a
 * 100x50 preview, x=-10, y=40, w=30, h=20 gives left 0, top 40, right 20 and bottom 50, so the
 * crop is 20x10.
 */
internal fun EditorPreview.cropSelection(selection: EditorSelection): EditorPreview? {
    val left = selection.x.coerceIn(0, width)
    val top = selection.y.coerceIn(0, height)
    // Long arithmetic keeps x + width from overflowing Int before the clamp.
    val right = (selection.x.toLong() + selection.width).coerceIn(0L, width.toLong()).toInt()
    val bottom = (selection.y.toLong() + selection.height).coerceIn(0L, height.toLong()).toInt()
    if (right <= left || bottom <= top) return null
    val cropWidth = right - left
    val cropHeight = bottom - top
    val cropped = ByteArray(cropWidth * cropHeight * 4)
    for (row in 0 until cropHeight) {
        // Byte offset of the row's first cropped pixel: rows are width pixels long and each pixel
        // is 4 bytes.
        val source = ((top + row) * width + left) * 4
        rgba.copyInto(
            destination = cropped,
            destinationOffset = row * cropWidth * 4,
            startIndex = source,
            endIndex = source + cropWidth * 4,
        )
    }
    return EditorPreview(cropWidth, cropHeight, cropped)
}

class EditorSession(
    internal val engine: EditorEngine = NativeEditorEngine.create(),
    private val host: EditorHostServices = LocalEditorHostServices(),
    private val previewMaxDimension: Int = 2048,
) {
    /**
     * Serialises operations, tryHitTest and dispose. The worker renders do not take it.
     */
    private val mutex = Mutex()
    @Volatile private var disposed = false
    /**
     * Volatile because the workers and UI callers read it without holding the mutex.
     */
    @Volatile private var documentToken = 0L
    private val _snapshot = MutableStateFlow(EditorSnapshot())
    private val _preview = MutableStateFlow<EditorPreview?>(null)
    private val _transientPreview = MutableStateFlow<EditorPreview?>(null)
    private val _transientPreviewError = MutableStateFlow<String?>(null)
    private val _layerThumbnails = MutableStateFlow<Map<String, EditorPreview>>(emptyMap())
    private val _busy = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _notice = MutableStateFlow<String?>(null)
    private val _currentFile = MutableStateFlow<File?>(null)
    /**
     * The SupervisorJob keeps a failure in one worker from cancelling the other.
     */
    private val visualScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards each check-then-publish step of the workers together with the generation bumps, so a
     * render cannot publish after it has been invalidated.
     */
    private val visualStateLock = Any()
    private val previewGeneration = AtomicLong()
    /**
     * Set to the generation reached at the last clear; canPublishPreview only accepts requests
     * newer than this.
     */
    @Volatile private var previewInvalidatedThrough = 0L
    private val thumbnailGeneration = AtomicLong()
    /**
     * Conflated channels hold only the newest unread request, so a burst of requests collapses
     * into one.
     */
    private val previewRequests = Channel<TransientRequest>(Channel.CONFLATED)
    private val thumbnailRequests = Channel<ThumbnailRequest>(Channel.CONFLATED)
    /**
     * Stays true from requestTransientPreview until the next clear or operation, and the thumbnail
     * worker pauses while it is set.
     */
    @Volatile private var transientActive = false
    @Volatile private var lastThumbnailIds = emptyList<String>()
    @Volatile private var lastThumbnailSize = 96
    /**
     * The document token and revision the current thumbnail map belongs to; -1 means none yet.
     */
    @Volatile private var thumbnailDocumentToken = -1L
    @Volatile private var thumbnailRevision = -1L

    val snapshot: StateFlow<EditorSnapshot> = _snapshot.asStateFlow()
    val preview: StateFlow<EditorPreview?> = _preview.asStateFlow()
    val transientPreview: StateFlow<EditorPreview?> = _transientPreview.asStateFlow()
    val transientPreviewError: StateFlow<String?> = _transientPreviewError.asStateFlow()
    val layerThumbnails: StateFlow<Map<String, EditorPreview>> = _layerThumbnails.asStateFlow()
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val notice: StateFlow<String?> = _notice.asStateFlow()
    val currentFile: StateFlow<File?> = _currentFile.asStateFlow()

    init {
        visualScope.launch {
            for (first in previewRequests) {
                // Debounce: wait briefly, then keep only the newest queued request.
                delay(24)
                var request = first
                while (true) {
                    request = previewRequests.tryReceive().getOrNull() ?: break
                }
                // Drops the request before rendering if a newer request, an operation or a clear
                // has happened since it was sent.
                if (!isCurrentPreview(request)) continue
                val rendered = try {
                    withContext(Dispatchers.IO) { renderTransientPreview(request) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failure is shown only if the request is still the current one; otherwise
                    // it is discarded.
                    synchronized(visualStateLock) {
                        if (isCurrentPreview(request)) {
                            _transientPreview.value = null
                            _transientPreviewError.value = error.message ?: "临时预览失败。"
                        }
                    }
                    continue
                }
                synchronized(visualStateLock) {
                    // Needs only a generation newer than the last invalidation, not the latest
                    // one. An older render can therefore show until a newer request replaces it.
                    if (canPublishPreview(request)) {
                        _transientPreview.value = rendered
                        _transientPreviewError.value = null
                    }
                }
            }
        }
        visualScope.launch {
            for (request in thumbnailRequests) {
                for (layerId in request.layerIds) {
                    // Abandons the rest of the batch once the request is stale, an operation is
                    // busy or a transient preview is active. clearTransientPreview later replays
                    // the request.
                    if (!isCurrentThumbnail(request) || _busy.value || transientActive) break
                    // Layers already rendered for this document and revision are skipped, so a
                    // replay renders only the missing ones.
                    if (_layerThumbnails.value.containsKey(layerId)) continue
                    val rendered = try {
                        withContext(Dispatchers.IO) { renderLayerThumbnail(layerId, request) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A layer that fails to render is skipped and gets no thumbnail.
                        continue
                    }
                    synchronized(visualStateLock) {
                        if (isCurrentThumbnail(request)) {
                            _layerThumbnails.update { it + (layerId to rendered) }
                        }
                    }
                }
            }
        }
    }

    val availability: EditorAvailability get() = engine.availability

    fun tryHitTest(x: Float, y: Float): EditorHitTestResult {
        // tryLock never waits: while another call holds the mutex or the session is busy, it
        // returns EditorHitTestResult(false) without calling the engine.
        if (disposed || _busy.value || !mutex.tryLock()) return EditorHitTestResult(false)
        return try {
            if (disposed || !_snapshot.value.hasDocument) EditorHitTestResult(false)
            else EditorHitTestResult(true, engine.hitTest(x, y))
        } finally { mutex.unlock() }
    }

    /**
     * Stamps the request with the current token, revision and a new generation. maxDimension is
     * clamped to 128..2048, so 4000 becomes 2048.
     */
    fun requestTransientPreview(command: EditorCommand, maxDimension: Int = 1_024) {
        synchronized(visualStateLock) {
            val state = _snapshot.value
            if (disposed || _busy.value || !state.hasDocument) return
            transientActive = true
            val generation = previewGeneration.incrementAndGet()
            previewRequests.trySend(
                TransientRequest(command, maxDimension.coerceIn(128, 2_048), documentToken, state.revision, generation)
            )
        }
    }

    fun clearTransientPreview() {
        synchronized(visualStateLock) {
            transientActive = false
            // Raising the invalidation mark makes canPublishPreview reject every request issued so
            // far, including one being rendered now.
            previewInvalidatedThrough = previewGeneration.incrementAndGet()
            _transientPreview.value = null
            _transientPreviewError.value = null
        }
        // Replays the last thumbnail request, because the worker stops its batch while a transient
        // preview or an operation is active.
        if (!disposed && !_busy.value && lastThumbnailIds.isNotEmpty()) {
            requestLayerThumbnails(lastThumbnailIds, lastThumbnailSize)
        }
    }

    fun requestLayerThumbnails(layerIds: List<String>, maxDimension: Int = 96) {
        synchronized(visualStateLock) {
            val state = _snapshot.value
            if (disposed || !state.hasDocument) return
            // Adjustment layers are never given thumbnails, and ids missing from the snapshot are
            // dropped.
            val editableLayers = state.layers.filter { it.type != "adjustment" }.mapTo(HashSet()) { it.id }
            // Removes duplicates and keeps at most 64 ids, in first-seen order.
            val boundedIds = layerIds.distinct().filter(editableLayers::contains).take(64)
            val edge = maxDimension.coerceIn(32, 256)
            val generation = thumbnailGeneration.incrementAndGet()
            // A new document, revision or edge size makes every cached thumbnail unusable, so the
            // map is cleared and rebound.
            if (
                thumbnailDocumentToken != documentToken ||
                thumbnailRevision != state.revision ||
                lastThumbnailSize != edge
            ) {
                _layerThumbnails.value = emptyMap()
                thumbnailDocumentToken = documentToken
                thumbnailRevision = state.revision
            }
            lastThumbnailIds = boundedIds
            lastThumbnailSize = edge
            // Keeps only still-requested entries. Example: cached [a,b,c] and a request for [b,d]
            // keeps b, and the worker renders only d.
            _layerThumbnails.update { current -> current.filterKeys { it in boundedIds } }
            thumbnailRequests.trySend(
                ThumbnailRequest(boundedIds, edge, documentToken, state.revision, generation)
            )
        }
    }

    /**
     * Used before rendering: the generation must equal the latest one, so superseded requests are
     * skipped.
     */
    private fun isCurrentPreview(request: TransientRequest): Boolean =
        !disposed && !_busy.value && transientActive &&
            request.generation == previewGeneration.get() &&
            request.documentToken == documentToken &&
            request.revision == _snapshot.value.revision

    private fun canPublishPreview(request: TransientRequest): Boolean =
        !disposed && !_busy.value && transientActive &&
            request.generation > previewInvalidatedThrough &&
            request.documentToken == documentToken &&
            request.revision == _snapshot.value.revision

    /**
     * Unlike the preview checks, this ignores busy and transientActive; the worker tests those
     * separately.
     */
    private fun isCurrentThumbnail(request: ThumbnailRequest): Boolean =
        !disposed &&
            request.generation == thumbnailGeneration.get() &&
            request.documentToken == documentToken &&
            request.revision == _snapshot.value.revision

    /**
     * Lets an extension check that its context still matches the document: the token and revision
     * must be the same, with no pending edit and no running operation.
     */
    fun isCurrent(context: EditorExtensionContext): Boolean {
        val state = _snapshot.value
        return !disposed && !_busy.value && state.hasDocument && state.pendingEdit == null &&
            context.documentToken == documentToken &&
            context.snapshot.revision == state.revision
    }

    suspend fun newDocument(width: Int, height: Int) = operation {
        requireConfirmedEdit()
        checkImageSize(width, height)
        engine.newDocument(width, height)
        // The token is replaced only after the engine call succeeds, so a failed load keeps the
        // old token.
        documentToken = DocumentTokens.incrementAndGet()
        _currentFile.value = null
        refresh()
    }

    suspend fun open(file: File, allowWarnings: Boolean = false) = operation {
        requireConfirmedEdit()
        // Routes to the PSD loader if either the signature or a psd/psb extension matches;
        // anything else is decoded and opened as a plain image named after the file.
        val bytes = host.read(file)
        // PSD/PSB files start with the "8BPS" signature.
        if (bytes.size >= 4 && bytes[0] == '8'.code.toByte() && bytes[1] == 'B'.code.toByte() &&
            bytes[2] == 'P'.code.toByte() && bytes[3] == 'S'.code.toByte() ||
            file.extension.lowercase(Locale.ROOT) in setOf("psd", "psb")
        ) engine.openPsd(bytes, allowWarnings)
        else engine.openImage(decodeEditorImage(bytes), file.nameWithoutExtension)
        documentToken = DocumentTokens.incrementAndGet()
        _currentFile.value = file
        refresh()
    }

    /**
     * No pending-edit or document check happens here; the command goes straight to the engine.
     */
    suspend fun execute(command: EditorCommand) = operation {
        engine.dispatch(command)
        refresh()
    }

    /**
     * requireNotNull throws when there is no active layer. refresh runs in finally, so the
     * snapshot reflects the engine even when begin_edit fails.
     */
    suspend fun beginTransform() = operation {
        requireDocument()
        try {
            engine.dispatch(EditorCommand("begin_edit", buildJsonObject {
                put("kind", "transform"); put("layerId", requireNotNull(engine.snapshot().activeLayerId))
            }))
        } finally { refresh() }
    }

    suspend fun beginPlacement() = operation {
        requireDocument()
        try {
            engine.dispatch(EditorCommand("begin_edit", buildJsonObject { put("kind", "placement") }))
        } finally { refresh() }
    }

    suspend fun confirmPendingEdit(token: Long, finalCommand: EditorCommand?) = operation {
        val pending = engine.snapshot().pendingEdit
        // The token must name the edit pending now, so confirming a stale edit fails before
        // anything is dispatched.
        require(pending?.token == token) { "待确认操作已变化，请重试。" }
        try {
            // The optional final command is dispatched before commit_edit, inside the same
            // operation.
            finalCommand?.let { engine.dispatch(it) }
            engine.dispatch(EditorCommand("commit_edit", buildJsonObject { put("token", token) }))
        } finally { refresh() }
    }

    suspend fun cancelPendingEdit(token: Long) = operation {
        engine.dispatch(EditorCommand("cancel_edit", buildJsonObject { put("token", token) }))
        refresh()
    }

    /**
     * The current file is left null so a later save needs a path, and mark_dirty makes the
     * recovered document count as unsaved.
     */
    suspend fun openRecovery(file: File, allowWarnings: Boolean) = operation {
        requireConfirmedEdit()
        engine.openPsd(host.read(file), allowWarnings)
        documentToken = DocumentTokens.incrementAndGet()
        _currentFile.value = null
        engine.dispatch(EditorCommand("mark_dirty"))
        refresh()
    }

    suspend fun placeImage(file: File, fitToCanvas: Boolean = true) = operation {
        requireDocument()
        // Decoding happens before the try, so a decode failure skips refresh and nothing changes
        // in the engine.
        val image = decodeEditorImage(host.read(file))
        try {
            engine.putPixels(EditorCommand("place_image", buildJsonObject {
                put("name", file.nameWithoutExtension)
                put("fitToCanvas", fitToCanvas)
            }), image)
        } finally { refresh() }
    }

    suspend fun replaceSmartObject(layerId: String, file: File) = operation {
        requireDocument()
        val image = decodeEditorImage(host.read(file))
        engine.putPixels(EditorCommand("replace_smart_object", buildJsonObject {
            put("layerId", layerId)
        }), image)
        refresh()
    }

    suspend fun addOrUpdateText(spec: EditorTextSpec) = operation {
        requireDocument()
        // Text is rasterised first, and its layout metrics go to the engine with the pixels.
        // Warnings become a notice only after refresh succeeds.
        val rendered = rasterizeEditorText(spec)
        engine.putPixels(EditorCommand("set_text", buildJsonObject {
            spec.layerId?.let { put("layerId", it) }
            put("name", spec.name); put("text", spec.text)
            put("fontFamily", spec.fontFamily); put("fontSize", spec.fontSize)
            put("color", spec.color); put("x", spec.x); put("y", spec.y)
            put("baseline", rendered.baseline); put("textWidth", rendered.textWidth)
            put("textHeight", rendered.pixels.height); put("padding", rendered.padding)
        }), rendered.pixels)
        refresh()
        if (rendered.warnings.isNotEmpty()) {
            val message = rendered.warnings.joinToString("\n")
            _notice.value = message
            host.showMessage(message)
        }
    }

    suspend fun savePsd(
        file: File,
        psb: Boolean = false,
        allowWarnings: Boolean = false,
        markSaved: Boolean = true,
    ): EditorSaveReceipt = operation {
        requireConfirmedEdit()
        val state = engine.snapshot()
        require(state.hasDocument) { "请先新建或打开图片。" }
        // With warnings present and allowWarnings false, nothing is written and the caller
        // receives the warnings to confirm.
        if (!allowWarnings && state.warnings.isNotEmpty()) throw EditorPreflightException(state.warnings)
        // The receipt captures revision and token before writing, so markSaved marks exactly the
        // revision that was written.
        val receipt = EditorSaveReceipt(file, state.revision, documentToken, state.warnings)
        val bytes = engine.writePsd(psb)
        host.writeAtomic(file, bytes)
        // The host is told of completion before the revision is marked saved.
        host.onCompleted(EditorCompletion(file, if (psb) "psb" else "psd", state.revision, documentToken))
        // With markSaved false the file is written, but the document stays dirty and the current
        // file is unchanged.
        if (markSaved) {
            markSavedInsideOperation(receipt)
            _currentFile.value = file
        }
        receipt
    }

    suspend fun exportImage(file: File, format: EditorImageFormat): EditorSaveReceipt = operation {
        requireConfirmedEdit()
        requireDocument()
        val state = engine.snapshot()
        // An export does not mark the document saved or change the current file.
        val receipt = EditorSaveReceipt(file, state.revision, documentToken, state.warnings)
        val bytes = encodeEditorImage(engine.render(0), format)
        host.writeAtomic(file, bytes)
        host.onCompleted(
            EditorCompletion(
                file,
                if (format == EditorImageFormat.Png) "png" else "jpeg",
                state.revision,
                documentToken
            )
        )
        receipt
    }

    /**
     * publishBusy=false leaves busy, error, notice and any transient preview untouched, so a
     * background recovery write does not interrupt the UI.
     */
    suspend fun writeRecovery(file: File): EditorSaveReceipt = operation(publishBusy = false) {
        requireDocument()
        val state = engine.snapshot()
        // A case-insensitive psb extension selects the PSB variant.
        val bytes = engine.writePsd(file.extension.equals("psb", true))
        host.writeAtomic(file, bytes)
        EditorSaveReceipt(
            file,
            state.pendingEdit?.baseRevision ?: state.revision,
            documentToken,
            state.warnings
        )
    }

    suspend fun captureExtensionContext(): EditorExtensionContext = operation {
        requireConfirmedEdit(); requireDocument()
        val state = engine.snapshot()
        val pixels = engine.render(0)
        // The selection crop is null when there is no selection or the clamped area is empty.
        EditorExtensionContext(state, documentToken, pixels, state.selection?.let { pixels.cropSelection(it) })
    }

    suspend fun submitExtensionResult(context: EditorExtensionContext, result: EditorExtensionResult) = operation {
        requireConfirmedEdit()
        val state = engine.snapshot()
        // Rejects the result if the document was switched or changed since
        // captureExtensionContext.
        if (context.documentToken != documentToken || context.snapshot.revision != state.revision) {
            throw EditorException("扩展处理期间文档已修改，结果没有覆盖当前内容。请重新处理。")
        }
        when (result) {
            is EditorExtensionResult.Commands -> {
                // All commands go to the engine as one batch command; 0 or more than 64 are
                // rejected first.
                require(result.commands.isNotEmpty() && result.commands.size <= 64) { "扩展事务需要 1 到 64 条命令。" }
                engine.dispatch(EditorCommand("batch", buildJsonObject {
                    put("commands", JsonArray(result.commands.map { payload ->
                        buildJsonObject { payload.args.forEach { (key, value) -> put(key, value) }; put("op", payload.op) }
                    }))
                }))
            }
            is EditorExtensionResult.Image -> engine.putPixels(EditorCommand("add_image", buildJsonObject {
                put("name", result.name); put("x", result.x); put("y", result.y)
            }), result.pixels)
        }
        refresh()
    }

    fun clearError() { _error.value = null }
    fun clearNotice() { _notice.value = null }

    /**
     * NonCancellable makes cleanup finish even if the caller is cancelled, and the mutex makes it
     * wait for a running operation. A second call returns at once.
     */
    suspend fun dispose() = withContext(NonCancellable + Dispatchers.IO) {
        mutex.withLock {
            if (disposed) return@withLock
            disposed = true
            clearTransientPreview()
            thumbnailGeneration.incrementAndGet()
            // The channels close and the workers are cancelled before the engine is closed.
            previewRequests.close(); thumbnailRequests.close(); visualScope.cancel()
            engine.close(); _preview.value = null; _layerThumbnails.value = emptyMap()
            _snapshot.value = EditorSnapshot()
        }
    }

    private fun markSavedInsideOperation(receipt: EditorSaveReceipt) {
        // If the document was switched while saving, the file was written but the current document
        // is not marked saved.
        if (receipt.documentToken != documentToken) {
            throw EditorException("保存期间已切换文档，当前文档仍有未保存的修改。")
        }
        engine.dispatch(EditorCommand("set_saved", buildJsonObject { put("revision", receipt.revision) }))
        _snapshot.value = engine.snapshot()
    }

    private fun requireConfirmedEdit() =
        require(engine.snapshot().pendingEdit == null) { "请先确认或取消当前置入 / 变换。" }

    private fun requireDocument() =
        require(engine.snapshot().hasDocument) { "请先新建或打开图片。" }

    /**
     * Renders the full preview at previewMaxDimension. If rendering fails, the new snapshot is
     * still published with a null preview and the error is rethrown.
     */
    private fun refresh() {
        val next = engine.snapshot()
        try {
            val preview = if (next.hasDocument) engine.render(previewMaxDimension) else null
            _preview.value = preview
            clearTransientPreview()
            // Thumbnails are dropped only when the document or revision moved; otherwise they stay
            // valid.
            if (thumbnailDocumentToken != documentToken || thumbnailRevision != next.revision) {
                thumbnailGeneration.incrementAndGet()
                _layerThumbnails.value = emptyMap()
            }
            _snapshot.value = next
        } catch (error: Exception) {
            _snapshot.value = next; _preview.value = null; throw error
        }
    }

    /**
     * Before waiting for the mutex, it bumps both generations so workers stop publishing. Under
     * the mutex it throws if disposed, then sets busy and clears error and notice when publishBusy
     * is true.
     */
    private suspend fun <T> operation(publishBusy: Boolean = true, block: suspend () -> T): T {
        if (publishBusy) synchronized(visualStateLock) {
            transientActive = false
            previewInvalidatedThrough = previewGeneration.incrementAndGet()
            thumbnailGeneration.incrementAndGet()
        }
        return mutex.withLock {
        if (disposed) throw IllegalStateException("编辑器已关闭。")
            if (publishBusy) { _busy.value = true; _error.value = null; _notice.value = null }
            // NonCancellable lets the block finish once started, even if the caller is cancelled.
            try { withContext(Dispatchers.IO + NonCancellable) { block() } }
            catch (error: CancellationException) {
                throw error
            }
            catch (error: Exception) {
                // The failure message goes to the error flow and is rethrown; cancellation is
                // rethrown without recording.
                _error.value = error.message ?: "图像编辑操作失败。"
                throw error
            }
            finally { if (publishBusy) { _busy.value = false; clearTransientPreview() } }
        }
    }
}
