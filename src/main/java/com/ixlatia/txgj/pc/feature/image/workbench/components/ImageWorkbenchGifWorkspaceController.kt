package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import java.io.File

/**
 * equals, hashCode and copy cover every constructor property, including the private callbacks, so
 * two instances are equal only when their callbacks are equal too.
 */
internal data class ImageWorkbenchGifWorkspaceController(
    val visible: Boolean,
    val enabled: Boolean,
    val playing: Boolean,
    val frameIndex: Int,
    private val previewFile: File?,
    val frameDurationMillis: Long,
    val totalFrameCount: Int,
    val canvasPreviewFile: File?,
    val canvasSize: IntSize,
    val canvasBackgroundColor: Color,
    val fitMode: String,
    val text: String,
    val textPosition: String,
    val materialActive: Boolean,
    val materialSecondaryActive: Boolean,
    val materialEditMode: ImageWorkbenchGifMaterialEditMode?,
    val selectedVideo: Boolean,
    val materialCanMovePrevious: Boolean,
    val materialCanMoveNext: Boolean,
    private val onClearMaterialActivation: () -> Unit,
    private val onTogglePreview: () -> Unit,
    private val onSelectPreviewFrame: (Int) -> Unit,
    private val onEnterMaterialEditMode: (ImageWorkbenchGifMaterialEditMode) -> Unit,
    private val onMoveMaterial: (Int) -> Unit,
    private val onCompleteMaterialEdit: () -> Unit,
    private val onCancelMaterialEdit: () -> Unit
) {
    /**
     * Each method only forwards to its callback; the fields are immutable, so they keep their
     * values until a new instance is built.
     */
    fun clearMaterialActivation() = onClearMaterialActivation()
    fun togglePreview() = onTogglePreview()
    fun selectPreviewFrame(index: Int) = onSelectPreviewFrame(index)
    fun enterMaterialEditMode(mode: ImageWorkbenchGifMaterialEditMode) = onEnterMaterialEditMode(mode)
    /**
     * The step is signed: -1 moves to the previous item, 1 to the next. materialCanMovePrevious
     * and materialCanMoveNext are not checked here.
     */
    fun moveMaterialPrevious() = onMoveMaterial(-1)
    fun moveMaterialNext() = onMoveMaterial(1)
    fun completeMaterialEdit() = onCompleteMaterialEdit()
    fun cancelMaterialEdit() = onCancelMaterialEdit()
}
