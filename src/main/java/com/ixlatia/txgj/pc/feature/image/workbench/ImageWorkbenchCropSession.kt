/*
 * Keeps per-image crop state for a list of source files and turns it into preview bitmaps,
 * committed bitmaps or engine crop parameters. Live CropState objects sit in cropEntries by
 * absolute path. fileSettings holds each path's options, overrides, saved geometry and clean
 * signature, so restoreOrInitialize can rebuild a state that was evicted. Edits call
 * beginAdjusting, change live states and write them back through saveGeometry. Output paths render
 * from copies and compare CropSignature values before and after rendering to drop stale results,
 * and a changed content version makes cropEntry purge that path's data.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.cropper.core.crop.createResult
import com.ixlatia.txgj.cropper.core.utils.constrainOffset
import com.ixlatia.txgj.cropper.core.utils.setAspect
import com.ixlatia.txgj.cropper.flipHorizontally
import com.ixlatia.txgj.cropper.resetCrop
import com.ixlatia.txgj.cropper.rotateLeft
import com.ixlatia.txgj.cropper.rotateRight
import com.ixlatia.txgj.cropper.txgjCropState
import com.ixlatia.txgj.pc.foundation.image.FileContentVersion
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ImageWorkbenchCropSession(
    sourceFiles: List<File>,
) {
    /**
     * The first source file starts selected, or none for an empty list; its content version is
     * captured so selectFile can tell a rewritten file from an unchanged one.
     */
    private var selectedFile: File? = sourceFiles.firstOrNull()
    private var selectedContentVersion: FileContentVersion? = selectedFile?.let { it.contentVersion }
    var selectedAspect by mutableStateOf<CropAspectOption>(CropAspectOption.FreeCrop)
        private set
    var selectedOutline by mutableStateOf(CropOutlineOption.Rect)
        private set
    var currentCropState by mutableStateOf<CropState?>(null)
        private set
    var cropFrameSpec by mutableStateOf<ImageWorkbenchCropFrameSpec?>(null)
        private set
    var cropEnabled by mutableStateOf(true)
    /**
     * CurrentImage makes aspect and outline edits apply to the selected file only and mark it
     * overridden; AllImages changes the defaults and every file not overridden.
     */
    var parameterScope by mutableStateOf(CropParameterScope.AllImages)
        private set
    var isBatchPreviewEnabled by mutableStateOf(false)
        private set
    var isPreviewMode by mutableStateOf(false)
        private set
    var isPreparingPreview by mutableStateOf(false)
        private set

    private var defaultAspect: CropAspectOption = CropAspectOption.FreeCrop
    private var defaultOutline = CropOutlineOption.Rect
    /**
     * Live crop states keyed by absolute path; sourceAccessOrder lists those paths least recently
     * used first, and trimSourceCache evicts from its front.
     */
    private val cropEntries = mutableStateMapOf<String, CropEntry>()
    /**
     * Outlives evicted crop entries, keeping saved geometry and options so a state can be rebuilt
     * later; cropEntry removes a path's record when its content version changes.
     */
    private val fileSettings = mutableMapOf<String, CropFileSettings>()
    private val sourceAccessOrder = linkedSetOf<String>()
    /**
     * Rendered previews by path; ensurePreview trims them to the three most recently used, using
     * previewAccessOrder.
     */
    private val previewEntries = mutableStateMapOf<String, CropPreviewEntry>()
    private val previewAccessOrder = linkedSetOf<String>()
    /**
     * Revision counter and identity token that ensurePreview checks after rendering;
     * invalidatePreviewRequest bumps one and clears the other, so a render started earlier is
     * discarded.
     */
    private var previewRevision = 0
    private var previewRequest: Any? = null
    /**
     * Until set, cropEntries grows with every loaded image; once set it stays set, and
     * trimSourceCache caps the map at two entries where it can.
     */
    private var boundedSourceCacheEnabled = false

    fun selectFile(file: File?) {
        val nextVersion = file?.let { it.contentVersion }
        // A File equal to the current one but with a new content version, for example after being
        // overwritten, counts as changed too.
        val fileChanged = selectedFile != file || selectedContentVersion != nextVersion
        if (fileChanged) {
            // The outgoing file's geometry is written to fileSettings before the selection moves,
            // so it can be restored after its entry is evicted.
            selectedFile?.let { previousFile ->
                cropEntry(previousFile)?.let { retired -> saveGeometry(previousFile, retired) }
            }
            invalidatePreviewRequest()
        }
        selectedFile = file
        selectedContentVersion = nextVersion
        // cropEntry may drop a stale entry here, leaving null until cropStateFor builds a state
        // from the loaded image.
        currentCropState = file?.let { cropEntry(it)?.cropState }
        selectedAspect = aspectFor(file)
        selectedOutline = outlineFor(file)
        // The scope is recomputed only on a real change, so reselecting the same file keeps the
        // scope the user chose.
        if (fileChanged) {
            parameterScope = if (file?.let { settingsFor(it) }?.hasParameterOverride == true) {
                CropParameterScope.CurrentImage
            } else {
                CropParameterScope.AllImages
            }
        }
    }

    /**
     * Keeps the selection when its path is still listed, otherwise selects the first file or
     * nothing; selecting runs before pruning, so the outgoing geometry is saved first, then every
     * per-path map drops unlisted paths.
     */
    fun updateSourceFiles(files: List<File>) {
        val retained = files.mapTo(linkedSetOf()) { it.absolutePath }
        val nextSelected = selectedFile
            ?.takeIf { retained.contains(it.absolutePath) }
            ?: files.firstOrNull()
        selectFile(nextSelected)
        cropEntries.keys.retainAll { it in retained }
        fileSettings.keys.retainAll { it in retained }
        sourceAccessOrder.retainAll { it in retained }
        previewEntries.keys.retainAll { it in retained }
        previewAccessOrder.retainAll { it in retained }
    }

    internal fun cropStateFor(file: File, contentVersion: FileContentVersion, src: ImageBitmap): CropState {
        // On the first request for a path, a state is built over the given bitmap, restored from
        // the settings for that content version and cached; a stored clean signature is reused, so
        // a crop committed before eviction still counts as clean.
        val entry = cropEntry(file) ?: run {
            val settings = settingsFor(file, contentVersion)
            val cropState = txgjCropState(src).also { state ->
                restoreOrInitialize(state, settings)
            }
            CropEntry(
                contentVersion = contentVersion,
                cropState = cropState,
                cleanSignature = settings.cleanSignature ?: signature(cropState),
            ).also { putCropEntry(file, it) }
        }
        if (selectedFile == file) {
            currentCropState = entry.cropState
        }
        return entry.cropState
    }

    /**
     * settingsFor stores a default record when none matches the file's content version, so this
     * lookup can add or replace an entry in fileSettings.
     */
    fun aspectFor(file: File?): CropAspectOption {
        return file?.let { settingsFor(it).aspect } ?: defaultAspect
    }

    fun outlineFor(file: File?): CropOutlineOption {
        return file?.let { settingsFor(it).outline } ?: defaultOutline
    }

    fun selectParameterScope(scope: CropParameterScope) {
        parameterScope = scope
        if (scope != CropParameterScope.AllImages) {
            return
        }
        val file = selectedFile ?: return
        val entry = cropEntry(file)
        val settings = settingsFor(file)
        if (!settings.hasParameterOverride) {
            return
        }
        // Example: the file overrides 16:9 while the default is FreeCrop, so needsRestore is true,
        // the aspect reverts and reapplyAspect is set; an outline that is already the default is
        // left alone.
        val needsRestore = settings.aspect != defaultAspect || settings.outline != defaultOutline
        // Reapply flags carry the defaults to a file whose state is not loaded; when an entry
        // exists, saveGeometry below clears them again after the live state is updated.
        fileSettings[file.absolutePath] = settings.copy(
            aspect = defaultAspect,
            outline = defaultOutline,
            aspectOverridden = false,
            outlineOverridden = false,
            reapplyAspect = settings.reapplyAspect || settings.aspect != defaultAspect,
            reapplyOutline = settings.reapplyOutline || settings.outline != defaultOutline,
        )
        selectedAspect = defaultAspect
        selectedOutline = defaultOutline
        if (needsRestore) {
            beginAdjusting()
        }
        if (entry != null) {
            if (settings.aspect != defaultAspect) {
                entry.cropState.applyCropAspectOption(defaultAspect)
            }
            if (settings.outline != defaultOutline) {
                entry.cropState.applyCropOutlineOption(defaultOutline)
            }
            saveGeometry(file, entry)
        }
    }

    fun enableBoundedSourceCache() {
        if (boundedSourceCacheEnabled) {
            return
        }
        boundedSourceCacheEnabled = true
        trimSourceCache()
    }

    fun applyAspect(option: CropAspectOption) {
        beginAdjusting()
        selectedAspect = option
        // Per-image scope records an override on the selected file only; with no selection the
        // method stops after updating selectedAspect.
        if (parameterScope == CropParameterScope.CurrentImage) {
            val file = selectedFile ?: return
            val entry = cropEntry(file)
            fileSettings[file.absolutePath] = settingsFor(file).copy(
                aspect = option,
                aspectOverridden = true,
                reapplyAspect = true,
            )
            entry?.let {
                it.cropState.applyCropAspectOption(option)
                saveGeometry(file, it)
            }
        } else {
            defaultAspect = option
            // Files that are not overridden take the new aspect with reapplyAspect set, so states
            // that restoreOrInitialize rebuilds later apply it over their saved geometry.
            fileSettings.replaceAll { _, settings ->
                if (settings.aspectOverridden) {
                    settings
                } else {
                    settings.copy(aspect = option, reapplyAspect = true)
                }
            }
            cropEntries.forEach { (path, entry) ->
                val file = File(path)
                if (!settingsFor(file, entry.contentVersion).aspectOverridden) {
                    entry.cropState.applyCropAspectOption(option)
                    saveGeometry(file, entry)
                }
            }
        }
    }

    fun applyOutline(option: CropOutlineOption) {
        beginAdjusting()
        selectedOutline = option
        if (parameterScope == CropParameterScope.CurrentImage) {
            val file = selectedFile ?: return
            val entry = cropEntry(file)
            fileSettings[file.absolutePath] = settingsFor(file).copy(
                outline = option,
                outlineOverridden = true,
                reapplyOutline = true,
            )
            entry?.let {
                it.cropState.applyCropOutlineOption(option)
                saveGeometry(file, it)
            }
        } else {
            defaultOutline = option
            fileSettings.replaceAll { _, settings ->
                if (settings.outlineOverridden) {
                    settings
                } else {
                    settings.copy(outline = option, reapplyOutline = true)
                }
            }
            cropEntries.forEach { (path, entry) ->
                val file = File(path)
                if (!settingsFor(file, entry.contentVersion).outlineOverridden) {
                    entry.cropState.applyCropOutlineOption(option)
                    saveGeometry(file, entry)
                }
            }
        }
    }

    fun applyCropFrameSpec(spec: ImageWorkbenchCropFrameSpec?) {
        // An equal spec returns before beginAdjusting, so reapplying the same spec neither leaves
        // preview mode nor invalidates a preview.
        if (cropFrameSpec == spec) {
            return
        }
        beginAdjusting()
        val previousSize = cropFrameSpec?.targetSize
        // A changed target size is laid out from the full image bounds.
        val spatialSpec = if (spec != null && previousSize != spec.targetSize) {
            // Example: going from 800x600 to 1024x1024, or from no spec to any spec, sizes regions
            // from the whole image; the stored cropFrameSpec keeps the caller's flag.
            spec.copy(preferCurrentRegionSize = false)
        } else {
            spec
        }
        cropFrameSpec = spec
        // Iterates a snapshot because each entry is written back; committed bitmaps are dropped,
        // which also makes those entries evictable again.
        cropEntries.toMap().forEach { (path, entry) ->
            val file = File(path)
            applyOptionsTo(entry.cropState, file, spatialSpec)
            saveGeometry(file, entry)
            cropEntries[path] = entry.copy(committedBitmap = null)
        }
    }

    fun applyRotateLeft(file: File?) {
        applyTransform(file) { cropState -> cropState.rotateLeft() }
    }

    fun applyRotateRight(file: File?) {
        applyTransform(file) { cropState -> cropState.rotateRight() }
    }

    fun applyFlipHorizontal(file: File?) {
        applyTransform(file) { cropState -> cropState.flipHorizontally() }
    }

    /**
     * The reset region is fitted again to the frame spec, or to the file's aspect and outline; a
     * file with no loaded state is left untouched.
     */
    fun reset(file: File?) {
        beginAdjusting()
        val targetFile = file ?: selectedFile ?: return
        val entry = cropEntry(targetFile)
        if (entry != null) {
            entry.cropState.resetCrop()
            applyOptionsTo(entry.cropState, targetFile)
            saveGeometry(targetFile, entry)
        }
    }

    /**
     * Renders from a copy so the live state keeps its geometry; frameSpec is the caller's own and
     * may differ from cropFrameSpec.
     */
    suspend fun createCroppedBitmap(
        file: File,
        frameSpec: ImageWorkbenchCropFrameSpec?,
    ): ImageBitmap? {
        return withOutputCropState(file, frameSpec) { cropState ->
            cropState.createResult(frameSpec?.outputSize)
        }
    }

    fun committedCropBitmap(file: File): ImageBitmap? = cropEntry(file)?.committedBitmap

    fun isPreviewing(file: File?): Boolean = isPreviewMode && file != null

    /**
     * Saving the selected geometry first lets previewBitmap compare signatures from settings;
     * batch preview also turns on the bounded source cache, and nothing here turns it off.
     */
    fun startBatchPreview() {
        invalidatePreviewRequest()
        selectedFile?.let { selected -> cropEntry(selected)?.let { saveGeometry(selected, it) } }
        isBatchPreviewEnabled = true
        isPreviewMode = true
        boundedSourceCacheEnabled = true
        trimSourceCache()
    }

    /**
     * Edits call this before changing anything: any preview in flight is invalidated, and preview
     * mode stays off until startBatchPreview runs again.
     */
    fun beginAdjusting() {
        invalidatePreviewRequest()
        isPreviewMode = false
    }

    /**
     * A cached preview is returned only while its content version and signature match the current
     * crop; a hit moves the path to the back of previewAccessOrder.
     */
    fun previewBitmap(file: File): ImageBitmap? {
        val preview = previewEntries[file.absolutePath] ?: return null
        if (preview.contentVersion != file.contentVersion) {
            return null
        }
        val cropState = cropEntry(file)?.cropState
        val settings = fileSettings[file.absolutePath]
        // Without a live state the saved geometry is the reference, but pending reapply flags mean
        // the restored state will differ from it, so the preview counts as stale.
        if (cropState == null && (settings?.reapplyAspect == true || settings?.reapplyOutline == true)) {
            return null
        }
        val currentSignature = cropState?.let(::signature)
            ?: settings?.geometry?.signature
        if (currentSignature != preview.signature) {
            return null
        }
        previewAccessOrder.remove(file.absolutePath)
        previewAccessOrder.add(file.absolutePath)
        return preview.bitmap
    }

    /**
     * Returns true when a preview is already cached or gets published; false when the file is not
     * the selected, previewed one, has no loaded state, or anything changed during rendering.
     */
    suspend fun ensurePreview(file: File): Boolean {
        if (selectedFile != file || !isPreviewing(file)) {
            return false
        }
        if (previewBitmap(file) != null) {
            return true
        }
        val entry = cropEntry(file) ?: return false
        // The revision and a fresh identity token are captured so that a later invalidation or a
        // newer call can be detected after rendering.
        val revision = previewRevision
        val request = Any()
        previewRequest = request
        isPreparingPreview = true
        val signature = signature(entry.cropState)
        var unpublished: ImageBitmap? = null
        try {
            val renderingCrop = copyForRendering(entry.cropState)
            val prepared = renderingCrop.createResult(CropPreviewMaxSize)
            unpublished = prepared
            currentCoroutineContext().ensureActive()
            // Discard the result if the selection or the crop changed while it was rendered.
            if (
                selectedFile != file ||
                !isPreviewing(file) ||
                previewRevision != revision ||
                previewRequest !== request ||
                cropEntry(file) !== entry ||
                signature(entry.cropState) != signature
            ) {
                return false
            }
            checkNotNull(prepared) { "裁剪预览生成失败" }
            // Keeps the settings signature equal to the preview's, so previewBitmap still matches
            // after the entry is evicted.
            saveGeometry(file, entry)
            previewEntries[file.absolutePath] = CropPreviewEntry(
                contentVersion = entry.contentVersion,
                signature = signature,
                bitmap = prepared,
            )
            unpublished = null
            previewAccessOrder.remove(file.absolutePath)
            previewAccessOrder.add(file.absolutePath)
            // Keeps the three most recent previews; publishing a fourth path evicts the one used
            // longest ago.
            while (previewAccessOrder.size > 3) {
                val evicted = previewAccessOrder.first()
                previewAccessOrder.remove(evicted)
                previewEntries.remove(evicted)
            }
            return true
        } finally {
            // An unpublished render, left by a stale check or a thrown error, is closed; the
            // preparing flag is cleared only if no newer request has replaced this one.
            unpublished?.asSkiaBitmap()?.close()
            if (previewRequest === request) {
                previewRequest = null
                isPreparingPreview = false
            }
        }
    }

    fun hasAnyCommittedCrop(): Boolean = cropEntries.values.any { it.committedBitmap != null }

    /**
     * With a live state, dirty means its signature differs from the clean one; otherwise dirty
     * means a reapply is pending or the saved geometry differs, and no saved geometry counts as
     * clean.
     */
    fun isCropDirty(file: File?): Boolean {
        val target = file ?: selectedFile ?: return false
        return cropEntry(target)?.let { entry ->
            signature(entry.cropState) != entry.cleanSignature
        } ?: settingsFor(target).let { settings ->
            settings.reapplyAspect ||
                settings.reapplyOutline ||
                settings.geometry?.signature?.let { it != settings.cleanSignature } ?: false
        }
    }

    /**
     * Builds a temporary state from disk when none is cached, renders a copy with cropFrameSpec
     * applied on Dispatchers.Default, and stores only a still-current result as committedBitmap.
     */
    suspend fun commitCroppedBitmap(file: File): ImageBitmap {
        val cachedEntry = cropEntry(file)
        val entry = cachedEntry ?: run {
            val version = file.contentVersion
            val cropState = createDefaultCropState(file)
            CropEntry(
                contentVersion = version,
                cropState = cropState,
                cleanSignature = signature(cropState),
            )
        }
        val committedSignature = signature(entry.cropState)
        val frameSpec = cropFrameSpec
        val ownedCropState = copyForRendering(entry.cropState).also { cropState ->
            frameSpec?.let { applyOptionsTo(cropState, file, it) }
        }
        var unpublishedBitmap: ImageBitmap? = null
        var published = false
        try {
            withContext(Dispatchers.Default) {
                unpublishedBitmap = ownedCropState.createResult(frameSpec?.outputSize)
            }
            val writtenBitmap = unpublishedBitmap
                ?: error("裁剪结果生成失败")
            currentCoroutineContext().ensureActive()
            // Drop the result if the file or its crop settings changed while rendering.
            if (
                cropEntry(file) !== cachedEntry ||
                file.contentVersion != entry.contentVersion ||
                signature(entry.cropState) != committedSignature ||
                cropFrameSpec != frameSpec
            ) {
                throw CancellationException("裁剪设置已变化，丢弃旧预览")
            }
            // The render also becomes the clean baseline, so isCropDirty turns false, and
            // trimSourceCache will not evict this entry.
            putCropEntry(
                file,
                entry.copy(
                    cleanSignature = committedSignature,
                    committedBitmap = writtenBitmap,
                ),
            )
            published = true
            return writtenBitmap
        } finally {
            // On any failure the render is closed, and so is a temporary state's source; a
            // temporary entry that was published keeps its source in the cache.
            if (!published) {
                unpublishedBitmap?.asSkiaBitmap()?.close()
                if (cachedEntry == null) {
                    entry.cropState.src.asSkiaBitmap().close()
                }
            }
        }
    }

    /**
     * Returns engine crop parameters from a copy with frameSpec applied, or null when the state
     * carries a transform.
     */
    suspend fun imageEngineCropParameters(
        file: File,
        frameSpec: ImageWorkbenchCropFrameSpec?,
    ): Map<String, String>? {
        return withOutputCropState(file, frameSpec) { cropState ->
            ImageEngineCropGeometryAdapter.parametersFor(cropState)
        }
    }

    private suspend fun <T> withOutputCropState(
        file: File,
        frameSpec: ImageWorkbenchCropFrameSpec?,
        block: suspend (CropState) -> T,
    ): T {
        val cachedState = cropEntry(file)?.cropState
        // A cached state is copied so that applying frameSpec leaves it unchanged; otherwise a
        // state is loaded from disk with the given spec.
        val cropState = cachedState
            ?.let(::copyForRendering)
            ?: createDefaultCropState(file, frameSpec)
        try {
            frameSpec?.let { applyOptionsTo(cropState, file, it) }
            return block(cropState)
        } finally {
            // A source loaded only for this output is released here.
            if (cachedState == null) {
                cropState.src.asSkiaBitmap().close()
            }
        }
    }

    /**
     * Fails when the file cannot be loaded; if building the state throws, the loaded source is
     * closed before the error is rethrown.
     */
    private suspend fun createDefaultCropState(
        file: File,
        frameSpec: ImageWorkbenchCropFrameSpec? = cropFrameSpec,
    ): CropState {
        val settings = settingsFor(file)
        val src = file.toWorkbenchImageSrc() ?: error("图片加载失败")
        return try {
            txgjCropState(src).also { state -> restoreOrInitialize(state, settings, frameSpec) }
        } catch (error: Throwable) {
            src.asSkiaBitmap().close()
            throw error
        }
    }

    private fun restoreOrInitialize(
        state: CropState,
        settings: CropFileSettings,
        frameSpec: ImageWorkbenchCropFrameSpec? = cropFrameSpec,
    ) {
        val storedGeometry = settings.geometry
        // Saved geometry wins; without it a frame spec fits the region; otherwise the file's
        // aspect and outline are applied to the initial state.
        when {
            storedGeometry != null -> {
                restoreGeometry(state, storedGeometry)
                // Geometry saved under another frame spec is fitted again from the full image,
                // then pending aspect and outline changes are applied last so they override the
                // restored values.
                if (frameSpec != null && settings.frameSpec != frameSpec) {
                    state.applyFrameSpec(frameSpec.copy(preferCurrentRegionSize = false))
                    state.applyCropOutlineOption(frameSpec.outline)
                }
                if (settings.reapplyAspect) {
                    state.applyCropAspectOption(settings.aspect)
                }
                if (settings.reapplyOutline) {
                    state.applyCropOutlineOption(settings.outline)
                }
            }

            frameSpec != null -> {
                state.applyFrameSpec(frameSpec)
                state.applyCropOutlineOption(frameSpec.outline)
            }

            else -> {
                state.applyCropAspectOption(settings.aspect)
                state.applyCropOutlineOption(settings.outline)
            }
        }
    }

    private fun settingsFor(
        file: File,
        version: FileContentVersion = file.contentVersion,
    ): CropFileSettings {
        val existing = fileSettings[file.absolutePath]
        // A record for an older content version is replaced by defaults, which discards its saved
        // geometry and overrides.
        if (existing != null && existing.contentVersion == version) {
            return existing
        }
        return CropFileSettings(
            contentVersion = version,
            aspect = defaultAspect,
            outline = defaultOutline,
        ).also { fileSettings[file.absolutePath] = it }
    }

    private fun cropEntry(file: File): CropEntry? {
        val key = file.absolutePath
        val existing = cropEntries[key] ?: return null
        // A hit refreshes recency; a stale content version purges the entry, its preview and its
        // settings, so the image is rebuilt from defaults.
        return if (existing.contentVersion == file.contentVersion) {
            sourceAccessOrder.remove(key)
            sourceAccessOrder.add(key)
            existing
        } else {
            cropEntries.remove(key)
            sourceAccessOrder.remove(key)
            previewEntries.remove(key)
            previewAccessOrder.remove(key)
            fileSettings.remove(key)
            null
        }
    }

    private fun putCropEntry(file: File, entry: CropEntry) {
        cropEntries[file.absolutePath] = entry
        sourceAccessOrder.remove(file.absolutePath)
        sourceAccessOrder.add(file.absolutePath)
        saveGeometry(file, entry)
        trimSourceCache(protectedPath = file.absolutePath)
    }

    private fun saveGeometry(file: File, entry: CropEntry) {
        val current = settingsFor(file, entry.contentVersion)
        // Reapply flags are cleared because the live state already reflects any pending aspect or
        // outline.
        fileSettings[file.absolutePath] = current.copy(
            geometry = geometry(entry.cropState),
            frameSpec = cropFrameSpec,
            cleanSignature = entry.cleanSignature,
            reapplyAspect = false,
            reapplyOutline = false,
        )
    }

    private fun trimSourceCache(protectedPath: String? = null) {
        if (!boundedSourceCacheEnabled) {
            return
        }
        // Example: A (oldest), B (selected) and C (protected) are cached; A is evicted unless it
        // holds a committed bitmap, and when no path qualifies the loop stops with more than two
        // entries.
        while (cropEntries.size > 2) {
            val selectedPath = selectedFile?.absolutePath
            val evictable = sourceAccessOrder.firstOrNull { path ->
                path != selectedPath &&
                    path != protectedPath &&
                    cropEntries[path]?.committedBitmap == null
            } ?: break
            // Geometry is saved before removal so restoreOrInitialize can rebuild the state later.
            cropEntries[evictable]?.let { saveGeometry(File(evictable), it) }
            cropEntries.remove(evictable)
            sourceAccessOrder.remove(evictable)
        }
    }

    private fun invalidatePreviewRequest() {
        previewRevision += 1
        previewRequest = null
        isPreparingPreview = false
    }

    private fun applyTransform(file: File?, block: (CropState) -> Unit) {
        beginAdjusting()
        val targetFile = file ?: selectedFile ?: return
        val entry = cropEntry(targetFile)
        if (entry != null) {
            block(entry.cropState)
            // With a frame spec only its outline is applied again, keeping the transformed region;
            // otherwise the file's aspect and outline are applied again.
            cropFrameSpec?.let { spec ->
                entry.cropState.applyCropOutlineOption(spec.outline)
            } ?: applyOptionsTo(entry.cropState, targetFile)
            saveGeometry(targetFile, entry)
        }
    }

    private fun applyOptionsTo(
        cropState: CropState,
        file: File,
        frameSpec: ImageWorkbenchCropFrameSpec? = cropFrameSpec,
    ) {
        if (frameSpec != null) {
            cropState.applyFrameSpec(frameSpec)
            cropState.applyCropOutlineOption(frameSpec.outline)
        } else {
            cropState.applyCropAspectOption(aspectFor(file))
            cropState.applyCropOutlineOption(outlineFor(file))
        }
    }

    private fun CropState.applyFrameSpec(spec: ImageWorkbenchCropFrameSpec) {
        val targetSize = spec.targetSize.takeIf { it.width > 0 && it.height > 0 } ?: return
        val bounds = imageBounds
        val preferredBounds = if (spec.preferCurrentRegionSize) region else bounds
        val regionSize = targetSize.toCropRegionSize(bounds, preferredBounds)
        // The region stays centred on its current centre when that lies inside the image,
        // otherwise on the image centre, and is then shifted to fit the bounds.
        val origin = region.center.takeIf { bounds.contains(it) } ?: bounds.center
        val targetRegion = Rect(
            offset = origin - Offset(regionSize.width / 2f, regionSize.height / 2f),
            size = regionSize,
        ).constrainOffset(bounds)
        // The lock is off while the region is assigned, then set from the spec; with a lock the
        // region is reshaped to the target ratio, so 1000x500 gives 2.0.
        aspectLock = false
        val ratio = targetSize.width.toFloat() / targetSize.height.toFloat()
        region = if (spec.aspectLock) {
            targetRegion.setAspect(ratio).constrainOffset(bounds)
        } else {
            targetRegion
        }
        aspectLock = spec.aspectLock
    }

    /**
     * Scales the target to fit the preferred bounds, clamped between min(0.01, maximum) and the
     * scale that fits the whole image. Example: 1000x500 in a 2000x2000 image gives maximum min(2,
     * 4) = 2 and 2000x1000; a preferred 400x400 region gives 0.4 and 400x200.
     */
    private fun IntSize.toCropRegionSize(bounds: Rect, preferredBounds: Rect): Size {
        val width = width.toFloat()
        val height = height.toFloat()
        val maximumScale = minOf(
            (bounds.right - bounds.left) / width,
            (bounds.bottom - bounds.top) / height,
        )
        val preferredScale = minOf(
            (preferredBounds.right - preferredBounds.left) / width,
            (preferredBounds.bottom - preferredBounds.top) / height,
        )
        val minimumScale = minOf(0.01f, maximumScale)
        val scale = preferredScale.coerceIn(minimumScale, maximumScale)
        return Size(width * scale, height * scale)
    }
}

internal val CropPreviewMaxSize = IntSize(1600, 1600)
internal fun geometry(cropState: CropState): CropGeometry {
    return CropGeometry(
        transform = cropState.transform,
        region = cropState.region,
        shape = cropState.shape,
        aspectLock = cropState.aspectLock,
        signature = signature(cropState),
    )
}
internal fun restoreGeometry(
    cropState: CropState,
    geometry: CropGeometry,
) {
    // The lock is cleared before the transform and region are assigned and is restored last, the
    // same order applyFrameSpec uses when setting a region.
    cropState.aspectLock = false
    cropState.transform = geometry.transform
    cropState.region = geometry.region
    cropState.shape = geometry.shape
    cropState.aspectLock = geometry.aspectLock
}

/**
 * 为渲染复制一份裁切状态。
 */
internal fun copyForRendering(cropState: CropState): CropState {
    return txgjCropState(cropState.src).also { copy ->
        restoreGeometry(copy, geometry(cropState))
    }
}

/**
 * Aspect lock is not part of the signature, so toggling it alone changes neither dirtiness nor
 * preview matching; components are in thousandths, so a left edge of 12.3456 becomes 12346.
 */
internal fun signature(cropState: CropState): CropSignature {
    val transform = cropState.transform
    val region = cropState.region
    val shape = cropState.shape
    return CropSignature(
        shape = shape,
        angleDegrees = transform.angleDeg,
        scaleX = transform.scale.scaleX.signatureComponent(),
        scaleY = transform.scale.scaleY.signatureComponent(),
        left = region.left.signatureComponent(),
        top = region.top.signatureComponent(),
        right = region.right.signatureComponent(),
        bottom = region.bottom.signatureComponent(),
    )
}

// 按千分位取整，便于比较
private fun Float.signatureComponent(): Int = (this * 1000f).roundToInt()

/**
 * 将裁切状态转换为引擎裁切参数。
 */
internal object ImageEngineCropGeometryAdapter {
// Returns null when the state reports a transform; otherwise the region is clamped into the
// default region and widened outward to whole pixels, with width and height of at least 1.
fun parametersFor(cropState: CropState): Map<String, String>? {
    if (cropState.transform.hasTransform) return null
    val defaultRegion = cropState.defaultRegion
    val left = cropState.region.left.coerceIn(defaultRegion.left, defaultRegion.right)
    val top = cropState.region.top.coerceIn(defaultRegion.top, defaultRegion.bottom)
    val right = cropState.region.right.coerceIn(left, defaultRegion.right)
    val bottom = cropState.region.bottom.coerceIn(top, defaultRegion.bottom)
    // Example: a region from 10.4, 20.6 to 110.2, 80.1 inside a 200x200 default region gives
    // cropLeft 10, cropTop 20, cropWidth 111 - 10 = 101 and cropHeight 81 - 20 = 61.
    val cropLeft = floor(left).toInt().coerceAtLeast(0)
    val cropTop = floor(top).toInt().coerceAtLeast(0)
    val cropRight = ceil(right).toInt().coerceAtMost(defaultRegion.right.toInt())
    val cropBottom = ceil(bottom).toInt().coerceAtMost(defaultRegion.bottom.toInt())
    return mapOf(
        "cropLeft" to cropLeft.toString(),
        "cropTop" to cropTop.toString(),
        "cropWidth" to (cropRight - cropLeft).coerceAtLeast(1).toString(),
        "cropHeight" to (cropBottom - cropTop).coerceAtLeast(1).toString(),
    )
}
}
