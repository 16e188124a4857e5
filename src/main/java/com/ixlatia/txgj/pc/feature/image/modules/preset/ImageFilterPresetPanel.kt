/*
 * Provides the image-filter feature's inspector panel and canvas, and turns the session's stored
 * slider and option values into Compose color matrices for live preview. Both entry composables
 * read the current settings through imageFilterSettings, which clamps raw slider values and falls
 * back to defaults. They then draw the image through imageFilterPreviewColorFilter. That function
 * builds a preset, custom or fallback matrix and blends it toward the identity matrix by the
 * intensity fraction. The inspector writes user choices back into the session's selectedValues and
 * sliderValues maps, and the next recomposition reads them again.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.image.ImageFilterAdjustment
import com.ixlatia.txgj.image.ImageFilterParameters
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchImageLoadState
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGridLayout
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchSliderRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File

/**
 * The ids "original", "custom" and "vintage_film" are special-cased in
 * imageFilterPreviewColorFilter and the inspector, so renaming them changes behaviour. Eleven
 * options in the four-column grid lay out as two full rows plus a row of three.
 */
internal val imageFilterOptions = listOf(
    ImageWorkbenchOption("original", "原图"),
    ImageWorkbenchOption("natural", "自然"),
    ImageWorkbenchOption("clear", "清透"),
    ImageWorkbenchOption("cream", "奶油"),
    ImageWorkbenchOption("japanese", "日系"),
    ImageWorkbenchOption("sweet", "元气"),
    ImageWorkbenchOption("hong_kong", "港风"),
    ImageWorkbenchOption("black_gold", "黑金"),
    ImageWorkbenchOption("cold_white", "冷白"),
    ImageWorkbenchOption("vintage_film", "胶片"),
    ImageWorkbenchOption("custom", "自定义"),
)

/**
 * Each id is also the sliderValues key written by the sliders and the reset button and read back
 * in imageFilterSettings, so the three places must keep the same strings.
 */
internal val imageFilterAdjustmentSpecs = listOf(
    ImageWorkbenchOption("brightnessPercent", "亮度"),
    ImageWorkbenchOption("contrastPercent", "对比度"),
    ImageWorkbenchOption("saturationPercent", "饱和度"),
    ImageWorkbenchOption("warmthPercent", "色温"),
)

/**
 * The three weights sum to 1.0, which makes each saturation row of toPreviewMatrix also sum to its
 * contrast factor, so neutral grays keep their hue.
 */
private val ChannelLuminanceWeights = doubleArrayOf(0.299, 0.587, 0.114)
/**
 * This is the zero-intensity end of every blend, and the fallback matrix when a filter has no
 * adjustment. It is an identity matrix only if a default ImageFilterAdjustment has all four fields
 * at zero.
 */
private val IdentityPreviewMatrix = ImageFilterAdjustment().toPreviewMatrix()

// Fallback for the film preset when no adjustment is defined.
private val SepiaPreviewMatrix = floatArrayOf(
    0.393f, 0.769f, 0.189f, 0.0f, 0.0f,
    0.349f, 0.686f, 0.168f, 0.0f, 0.0f,
    0.272f, 0.534f, 0.131f, 0.0f, 0.0f,
    0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
)

@Composable
internal fun ImageFilterFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val settings = state.imageFilterSettings()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
    ) {
        // Any validation message is shown above the grid, but the controls stay usable.
        val validationError = context.imageFilterValidationError()
        if (validationError != null) {
            Text(validationError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The preview falls back to the first source file when nothing is selected, matching the
        // canvas below.
        ImageFilterPreviewGrid(
            settings = settings,
            previewFile = context.selectedFile ?: context.sourceFiles.firstOrNull(),
            loadFailed = context.selectedImageState is ImageWorkbenchImageLoadState.Failed,
        ) { filterId ->
            state.selectPresetToolbarOption("selectedFilterId", filterId)
        }
        // "original" never gets a color filter, so an intensity slider would have no effect there.
        if (settings.filterId != "original") {
            ImageWorkbenchSliderRow(
                label = "滤镜强度",
                value = settings.intensityPercent,
                onValueChange = { value -> state.sliderValues["intensityPercent"] = value },
                valueRange = ImageFilterIntensityRange,
                steps = 19,
                valueText = "${settings.intensityPercent.toInt()}%",
            )
        }
        if (settings.filterId == "custom") {
            // Reset writes the default into all four keys at once. It is enabled only while at
            // least one clamped value differs from that default.
            ImageWorkbenchToolbarSection(
                title = "自定义调节",
                action = {
                    TextButton(
                        onClick = {
                            imageFilterAdjustmentSpecs.forEach { spec ->
                                state.sliderValues[spec.id] = imageFilterDefaultAdjustmentPercent
                            }
                        },
                        enabled = imageFilterAdjustmentSpecs.any { spec ->
                            state.imageFilterAdjustmentPercent(spec.id) != imageFilterDefaultAdjustmentPercent
                        },
                    ) { Text("重置") }
                },
            ) {
                imageFilterAdjustmentSpecs.forEach { spec -> ImageFilterAdjustmentSlider(state, spec) }
            }
        }
    }
}

@Composable
internal fun ImageFilterWorkspaceCanvas(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    canvasScale: Float,
    modifier: Modifier,
) {
    val file = context.selectedFile ?: context.sourceFiles.firstOrNull()
    // With no file this yields null, and the placeholder text is shown instead of an image.
    val image = rememberFileImageBitmap(file, maxLongEdgePixels = 1400)
    val settings = state.imageFilterSettings()
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (image == null) {
            Text(
                text = when {
                    // A null image with a Failed load state means the read failed; any other null
                    // means there is nothing to show yet.
                    context.selectedImageState is ImageWorkbenchImageLoadState.Failed -> "图片读取失败"
                    else -> "选择图片后预览"
                },
                color = if (context.selectedImageState is ImageWorkbenchImageLoadState.Failed) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Image(
                bitmap = image,
                contentDescription = "滤镜预览",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = canvasScale
                        scaleY = canvasScale
                    }
                    .padding(txgjPcTokens().layout.editorCanvasImagePadding),
                colorFilter = imageFilterPreviewColorFilter(settings.filterId, settings),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun ImageFilterAdjustmentSlider(
    state: PresetImageFeatureSession,
    spec: ImageWorkbenchOption,
) {
    ImageWorkbenchSliderRow(
        label = spec.title,
        value = state.imageFilterAdjustmentPercent(spec.id),
        onValueChange = { value -> state.sliderValues[spec.id] = value },
        valueRange = imageFilterAdjustmentRange,
        steps = 39,
    )
}

@Composable
private fun ImageFilterPreviewGrid(
    settings: ImageFilterSettings,
    previewFile: File?,
    loadFailed: Boolean,
    onSelected: (String) -> Unit,
) {
    // The bitmap is loaded once here and shared by every card, each of which applies its own
    // filter.
    val image = rememberFileImageBitmap(previewFile, maxLongEdgePixels = 1400)
    ImageWorkbenchOptionGridLayout(
        options = imageFilterOptions,
        columns = 4,
        modifier = Modifier,
    ) { option ->
        ImageFilterPreviewCard(
            option = option,
            image = image,
            selected = settings.filterId == option.id,
            settings = settings,
            loadFailed = loadFailed,
            onClick = { onSelected(option.id) },
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun ImageFilterPreviewCard(
    option: ImageWorkbenchOption,
    image: ImageBitmap?,
    selected: Boolean,
    settings: ImageFilterSettings,
    loadFailed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    TxgjInteractiveCard(
        selected = selected,
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = "${option.title}滤镜"
            role = Role.RadioButton
            this.selected = selected
        },
    ) { colors ->
        Column(
            modifier = Modifier.padding(tokens.layout.featureCardDescriptionGap),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.25f)
                    .clip(MaterialTheme.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (image == null) {
                    Text(
                        text = if (loadFailed) "图片读取失败" else "选择图片后预览",
                        modifier = Modifier.padding(horizontal = tokens.layout.featureCardDescriptionGap),
                        color = if (loadFailed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    Image(
                        bitmap = image,
                        contentDescription = "${option.title}滤镜预览",
                        modifier = Modifier.fillMaxSize(),
                        colorFilter = imageFilterPreviewColorFilter(option.id, settings),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Text(
                text = option.title,
                color = colors.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Returning null means the Image draws unfiltered; this happens for "original" and whenever
 * intensity is zero or below. Otherwise the chosen matrix is linearly blended with identity, so
 * intensity 0.5 turns a preset diagonal of 1.5 into 1.25.
 */
private fun imageFilterPreviewColorFilter(filterId: String, settings: ImageFilterSettings): ColorFilter? {
    if (filterId == "original") return null
    val intensity = settings.intensityFraction.toFloat()
    if (intensity <= 0f) return null
    val presetAdjustment = if (filterId == "custom") {
        ImageFilterParameters.customAdjustment(
            settings.brightnessFraction,
            settings.contrastFraction,
            settings.saturationFraction,
            settings.warmthFraction,
        )
    } else {
        // presetAdjustment can return null, for example for an id it does not define.
        ImageFilterParameters.presetAdjustment(filterId)
    }
    val presetMatrix = presetAdjustment?.toPreviewMatrix()
        ?: if (filterId == "vintage_film") SepiaPreviewMatrix else IdentityPreviewMatrix
    return ColorFilter.colorMatrix(ColorMatrix(lerpImageFilterMatrix(IdentityPreviewMatrix, presetMatrix, intensity)))
}

// Builds a 4x5 color matrix combining brightness, contrast, saturation and warmth.
private fun ImageFilterAdjustment.toPreviewMatrix(): FloatArray {
    // The matrix is row-major with four rows of five entries, and the offset column is on the
    // 0–255 scale. Contrast scales the linear part around a pivot of 128: contrast 0.5 makes the
    // diagonal 1.5 and the offset -64, so mid-gray 128 maps to 1.5*128-64 = 128.
    val contrastValue = 1.0 + contrast
    // Warmth shifts channels unevenly, by +36, +8 and -36 times warmth for R, G and B. At warmth 1
    // with nothing else set, the offsets are 36, 8 and -36.
    val offsets = doubleArrayOf(
        -128.0 * contrast + brightness * 255.0 + warmth * 36.0,
        -128.0 * contrast + brightness * 255.0 + warmth * 8.0,
        -128.0 * contrast + brightness * 255.0 - warmth * 36.0,
    )
    // This is the luminance of the offset vector itself, used to desaturate the offsets the same
    // way as the pixel channels. In the warmth-1 example it is 0.299*36 + 0.587*8 + 0.114*(-36),
    // about 11.36.
    val gray = ChannelLuminanceWeights.indices.sumOf { channel -> ChannelLuminanceWeights[channel] * offsets[channel] }
    val saturationValue = 1.0 + saturation
    val matrix = FloatArray(20)
    for (row in ChannelLuminanceWeights.indices) {
        for (column in ChannelLuminanceWeights.indices) {
            val base = if (row == column) saturationValue else 0.0
            // Saturation s gives the diagonal (1+s-s*w) and the off-diagonals -s*w, each times the
            // contrast factor. For s = 0.5 the red row is 1.3505, -0.2935 and -0.057, and it still
            // sums to 1.0.
            matrix[row * 5 + column] = ((base - saturation * ChannelLuminanceWeights[column]) * contrastValue).toFloat()
        }
        matrix[row * 5 + 4] = (saturationValue * offsets[row] - saturation * gray).toFloat()
    }
    // Index 18 is the alpha row's alpha column. The rest of that row stays zero, so alpha passes
    // through unchanged.
    matrix[18] = 1f
    return matrix
}

/**
 * The output length follows start, so end must have at least as many entries. Both callers pass
 * 20-entry matrices.
 */
private fun lerpImageFilterMatrix(start: FloatArray, end: FloatArray, fraction: Float): FloatArray =
    FloatArray(start.size) { index ->
        start[index] + ((end[index] - start[index]) * fraction)
    }

private val ImageFilterIntensityRange = ImageFilterParameters.intensityFractionRange.toPercentFloatRange()
internal val imageFilterAdjustmentRange = ImageFilterParameters.adjustmentFractionRange.toPercentFloatRange()
/**
 * The defaults are built with the same percent conversion as the ranges: fraction 1.0 (full
 * intensity) and fraction 0.0 (no adjustment).
 */
internal val imageFilterDefaultIntensityPercent = 1.0.toPercentFloat()
internal val imageFilterDefaultAdjustmentPercent = 0.0.toPercentFloat()

internal fun PresetImageFeatureSession.imageFilterSettings(): ImageFilterSettings = ImageFilterSettings(
    filterId = ImageFilterParameters.normalizeFilterId(selectedValues["selectedFilterId"]),
    intensityPercent = imageFilterPercent("intensityPercent", imageFilterDefaultIntensityPercent, ImageFilterIntensityRange),
    brightnessPercent = imageFilterAdjustmentPercent("brightnessPercent"),
    contrastPercent = imageFilterAdjustmentPercent("contrastPercent"),
    saturationPercent = imageFilterAdjustmentPercent("saturationPercent"),
    warmthPercent = imageFilterAdjustmentPercent("warmthPercent"),
)

private fun PresetImageFeatureSession.imageFilterAdjustmentPercent(key: String): Float =
    imageFilterPercent(key, imageFilterDefaultAdjustmentPercent, imageFilterAdjustmentRange)

private fun PresetImageFeatureSession.imageFilterPercent(
    key: String,
    defaultValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
): Float {
    // Anything other than a finite Float is replaced by the default, including a missing key,
    // another type, NaN or infinity. Clamping then keeps stored out-of-range values inside the
    // slider range, so a value above the top reads as the top.
    val value = when (val candidate = sliderValues[key]) {
        is Float -> if (candidate.isFinite()) candidate else defaultValue
        else -> defaultValue
    }
    return value.coerceIn(valueRange)
}
