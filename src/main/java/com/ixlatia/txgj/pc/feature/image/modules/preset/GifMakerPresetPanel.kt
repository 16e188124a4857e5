/*
 * Builds the settings panel for turning selected images into a GIF and the session helpers behind
 * it. Controls write raw strings into the session's `selectedValues` and `textValues` maps. The
 * `gifMaker*` getters read those strings back with defaults, clamping and whitelist checks.
 * `gifMakerEstimate` combines those values with the workbench context to produce the size figures,
 * the warning and the canvas summary, while `gifMakerValidationError` checks the image count and
 * `gifMakerSourceReadability` on its own path. The only state the panel keeps itself is each
 * section's expanded flag and each number field's draft text.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ArrowDropUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.ixlatia.txgj.image.GifMakerParameters
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchColorSwatchGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInfoRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInfoRows
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberInputMode
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchSegmentedControl
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Each id is resolved by `gifMakerPresetValues`, and the subtitles repeat those numbers by hand,
 * so a change to one must be made in both places.
 */
val gifMakerPresetOptions = listOf(
    ImageWorkbenchOption("small", "小体积", "320px · 420ms"),
    ImageWorkbenchOption("standard", "标准", "480px · 300ms"),
    ImageWorkbenchOption("clear", "清晰", "720px · 240ms"),
)

/**
 * These ids select the height branch in `gifMakerEstimate`; any id not listed there, including
 * "square", gives a square canvas.
 */
val gifMakerAspectOptions = listOf(
    ImageWorkbenchOption("square", "1:1"),
    ImageWorkbenchOption("source", "原比例"),
    ImageWorkbenchOption("four_five", "4:5"),
    ImageWorkbenchOption("landscape", "16:9"),
)

/**
 * The fit mode is stored and shown in the canvas summary, but `gifMakerEstimate` does not read it,
 * so it never changes the estimated dimensions.
 */
val gifMakerFitOptions = listOf(
    ImageWorkbenchOption("contain", "完整适配"),
    ImageWorkbenchOption("cover", "居中裁剪"),
)

/**
 * The chosen id goes to `GifMakerParameters.playbackFrameCount`, so the playback mode can change
 * the frame count as well as the frame order.
 */
val gifMakerPlaybackOptions = listOf(
    ImageWorkbenchOption("forward", "正序"),
    ImageWorkbenchOption("reverse", "倒放"),
    ImageWorkbenchOption("ping_pong", "来回"),
)

/**
 * Choosing "count" reveals the loop-count field and switches the motion summary to show the count.
 */
val gifMakerLoopOptions = listOf(
    ImageWorkbenchOption("infinite", "无限循环"),
    ImageWorkbenchOption("count", "指定次数"),
)

/**
 * "none" makes the text summary read as having no text even when text has been entered.
 */
val gifMakerTextPositionOptions = listOf(
    ImageWorkbenchOption("none", "无文字"),
    ImageWorkbenchOption("top", "顶部"),
    ImageWorkbenchOption("center", "居中"),
    ImageWorkbenchOption("bottom", "底部"),
)

/**
 * The ids are the stored hex values themselves, and `gifMakerBackgroundColor` accepts only these
 * ids, so any other stored string reads back as white.
 */
val gifMakerBackgroundOptions = listOf(
    ImageWorkbenchOption("#FFFFFF", "白色"),
    ImageWorkbenchOption("#F1F5F9", "浅灰"),
    ImageWorkbenchOption("#111111", "黑色"),
    ImageWorkbenchOption("#E3F2FD", "淡蓝"),
)

/**
 * Matching is done on the lowercased extension, so "PNG" also counts; the inspector, validation
 * and estimate all filter sources the same way.
 */
val gifMakerImageExtensions = setOf("jpg", "jpeg", "png", "webp")

@Composable
internal fun GifMakerFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // Clearing focus before a preset is applied lets a focused number field commit its draft
    // first, instead of committing its old draft over the preset's duration when it loses focus
    // later.
    val focusManager = LocalFocusManager.current
    // Only files with a listed extension are passed to the readability effect; the rest are
    // ignored by every part of the panel.
    val images = context.sourceFiles.filter { it.extension.lowercase() in gifMakerImageExtensions }
    GifMakerSourceReadabilityEffect(state, images)
    // These flags are local `remember` state, so every section starts collapsed again whenever
    // this inspector re-enters composition.
    var canvasExpanded by remember { mutableStateOf(false) }
    var motionExpanded by remember { mutableStateOf(false) }
    var textExpanded by remember { mutableStateOf(false) }
    // The estimate is recomputed on every recomposition; the canvas summary calls
    // `gifMakerEstimate` again on its own.
    val estimate = state.gifMakerEstimate(context)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap)) {
        Text(
            "2–60 张图片",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        ImageWorkbenchToolbarSection(
            "输出预设",
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding)) {
                // No preset is highlighted when the stored width and duration match none of the
                // three presets, because the matcher then returns an id that no option has.
                ImageWorkbenchOptionGrid(
                    options = gifMakerPresetOptions,
                    selectedId = state.gifMakerMatchingPresetId(),
                    onSelected = {
                        focusManager.clearFocus()
                        state.applyGifMakerPreset(it)
                    },
                    columns = 3,
                )
                // The 120–900 range matches the clamp in `gifMakerFrameDuration`, so the field and
                // the estimate agree on limits.
                GifMakerNumberField("帧时长", state.gifMakerFrameDuration().toString(), "ms", 120, 900) {
                    state.textValues["imageFrameDurationMs"] = it
                }
            }
        }
        GifMakerExpandableSection("画面", state.gifMakerCanvasSummary(context), canvasExpanded, { canvasExpanded = !canvasExpanded }) {
            ImageWorkbenchOptionGrid(gifMakerAspectOptions, state.gifMakerAspectId(), { state.selectedValues["selectedAspectId"] = it }, columns = 2)
            ImageWorkbenchSegmentedControl(gifMakerFitOptions, state.gifMakerFitMode(), { state.selectedValues["fitMode"] = it })
            ImageWorkbenchColorSwatchGrid(gifMakerBackgroundOptions, state.gifMakerBackgroundColor(), { state.textValues["backgroundColorHex"] = it })
        }
        GifMakerExpandableSection("动效", state.gifMakerMotionSummary(), motionExpanded, { motionExpanded = !motionExpanded }) {
            ImageWorkbenchSegmentedControl(gifMakerPlaybackOptions, state.gifMakerPlayback(), { state.selectedValues["selectedPlaybackId"] = it })
            ImageWorkbenchSegmentedControl(gifMakerLoopOptions, state.gifMakerLoopMode(), { state.selectedValues["loopMode"] = it })
            // The loop-count field exists only in "count" mode, but the stored count is kept when
            // the mode switches back to infinite.
            if (state.gifMakerLoopMode() == "count") {
                GifMakerNumberField("循环次数", state.gifMakerLoopCount().toString(), "次", 1, 5) {
                    state.textValues["loopCount"] = it
                }
            }
        }
        GifMakerExpandableSection("文字", state.gifMakerTextSummary(), textExpanded, { textExpanded = !textExpanded }) {
            ImageWorkbenchTextField(
                label = "文字",
                value = state.gifMakerText(),
                onValueChange = { state.textValues["gifText"] = it.take(28) },
                singleLine = true,
                maxLength = 28,
            )
            // Hiding the position grid for blank text leaves the stored position in place, so it
            // comes back when text is typed again.
            if (state.gifMakerText().isNotBlank()) {
                ImageWorkbenchOptionGrid(gifMakerTextPositionOptions, state.gifMakerTextPosition(), { state.selectedValues["gifTextPosition"] = it }, columns = 2)
            }
        }
        ImageWorkbenchToolbarSection(
            "预计信息",
        ) {
            // A polite live region lets screen readers announce changed figures without
            // interrupting the user.
            ImageWorkbenchInfoRows(
                listOf(
                    ImageWorkbenchInfoRow("预计大小", estimate.estimatedBytes.formatReadableFileSize()),
                    ImageWorkbenchInfoRow("动图时长", estimate.durationText),
                    ImageWorkbenchInfoRow("输出尺寸", "${estimate.width}×${estimate.height} px"),
                    ImageWorkbenchInfoRow("帧数", "${estimate.frameCount} 帧"),
                    ImageWorkbenchInfoRow("帧时长", "${estimate.frameDurationMillis}ms"),
                ),
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // A warning appears only when the estimate exceeds one of the two byte thresholds in
            // `gifMakerEstimate`.
            estimate.warning?.let {
                Text(
                    it,
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun GifMakerValidationMessage(state: PresetImageFeatureSession, context: ImageWorkbenchContext, modifier: Modifier = Modifier) {
    // Nothing is rendered when validation passes.
    val error = state.gifMakerValidationError(context) ?: return
    Text(
        error,
        modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The preset id is recorded, but the highlighted preset is worked out from the width and duration,
 * so this write does not decide the highlight.
 */
internal fun PresetImageFeatureSession.applyGifMakerPreset(id: String) {
    selectedValues["gifPreset"] = id
    val (width, duration) = gifMakerPresetValues(id)
    textValues["outputWidth"] = width.toString()
    textValues["imageFrameDurationMs"] = duration.toString()
}

private fun PresetImageFeatureSession.gifMakerMatchingPresetId(): String {
    // A missing or non-numeric width reads as 480, and "1000" is clamped to 720, so a stored
    // "1000" with a 240 ms duration matches "clear".
    val width = textValues["outputWidth"]?.toIntOrNull()?.coerceIn(240, 720) ?: 480
    val duration = gifMakerFrameDuration()
    // Presets are compared as (width, duration) pairs: 320 and 420 match "small", while 320 and
    // 300 match none.
    return gifMakerPresetOptions.firstOrNull {
        gifMakerPresetValues(it.id) == width to duration
    }?.id.orEmpty()
}

// Output width and frame duration (ms) for each preset.
private fun gifMakerPresetValues(id: String): Pair<Int, Int> = when (id) {
    "small" -> 320 to 420
    "clear" -> 720 to 240
    else -> 480 to 300
}

/**
 * Each getter returns a fixed default when its key is absent, so the panel works on a new, empty
 * session.
 */
internal fun PresetImageFeatureSession.gifMakerAspectId() = selectedValues["selectedAspectId"] ?: "square"
internal fun PresetImageFeatureSession.gifMakerFitMode() = selectedValues["fitMode"] ?: "contain"
internal fun PresetImageFeatureSession.gifMakerPlayback() = selectedValues["selectedPlaybackId"] ?: "forward"
internal fun PresetImageFeatureSession.gifMakerLoopMode() = selectedValues["loopMode"] ?: "infinite"
/**
 * Non-numeric text reads as 1 and "9" reads as 5, matching the bounds of the loop-count field.
 */
internal fun PresetImageFeatureSession.gifMakerLoopCount() = textValues["loopCount"]?.toIntOrNull()?.coerceIn(1, 5) ?: 1
/**
 * "50" reads as 120 and a missing value reads as 300, which is the standard preset's duration.
 */
internal fun PresetImageFeatureSession.gifMakerFrameDuration() = textValues["imageFrameDurationMs"]?.toIntOrNull()?.coerceIn(120, 900) ?: 300
internal fun PresetImageFeatureSession.gifMakerBackgroundColor() = textValues["backgroundColorHex"]?.takeIf { value -> gifMakerBackgroundOptions.any { it.id == value } } ?: "#FFFFFF"
internal fun PresetImageFeatureSession.gifMakerText() = textValues["gifText"].orEmpty().take(28)
internal fun PresetImageFeatureSession.gifMakerTextPosition() = selectedValues["gifTextPosition"] ?: "none"

/**
 * The count is checked before readability, so fewer than two images always gives the count message
 * first.
 */
internal fun PresetImageFeatureSession.gifMakerValidationError(context: ImageWorkbenchContext): String? {
    val images = context.sourceFiles.filter { it.extension.lowercase() in gifMakerImageExtensions }
    if (images.size < 2) return "至少选择 2 张图片"
    // Only an explicit `false` counts as unreadable; files with no entry in
    // `gifMakerSourceReadability` pass.
    val unreadable = images.firstOrNull { gifMakerSourceReadability[it.contentVersion] == false }
    if (unreadable != null) return "无法读取图片：${unreadable.name}，请移除后重试"
    return null
}

/**
 * The option titles are looked up from the stored ids, so any unknown id falls back to the "1:1"
 * title and the first fit title.
 */
internal fun PresetImageFeatureSession.gifMakerCanvasSummary(context: ImageWorkbenchContext): String {
    val estimate = gifMakerEstimate(context)
    val aspect = gifMakerAspectOptions.firstOrNull { it.id == gifMakerAspectId() }?.title ?: "1:1"
    val fit = gifMakerFitOptions.firstOrNull { it.id == gifMakerFitMode() }?.title ?: "完整适配"
    return "$aspect · $fit · ${estimate.width}×${estimate.height} px"
}

/**
 * The loop part uses the clamped count, so a stored "0" is shown as 1 loop.
 */
internal fun PresetImageFeatureSession.gifMakerMotionSummary() =
    "${gifMakerPlaybackOptions.firstOrNull { it.id == gifMakerPlayback() }?.title ?: "正序"} · ${if (gifMakerLoopMode() == "count") "循环 ${gifMakerLoopCount()} 次" else "无限循环"} · ${gifMakerFrameDuration()}ms/帧"

/**
 * Trimming means text made only of spaces counts as empty; "Hello" with position "top" gives
 * "Hello · 顶部", and longer text shows only its first 12 characters.
 */
internal fun PresetImageFeatureSession.gifMakerTextSummary(): String {
    val text = gifMakerText().trim()
    if (text.isEmpty() || gifMakerTextPosition() == "none") return "无文字"
    val position = gifMakerTextPositionOptions.firstOrNull { it.id == gifMakerTextPosition() }?.title ?: "无文字"
    return text.take(12) + " · $position"
}

internal fun PresetImageFeatureSession.gifMakerEstimate(context: ImageWorkbenchContext): GifMakerEstimate {
    val width = textValues["outputWidth"]?.toIntOrNull()?.coerceIn(240, 720) ?: 480
    val sourceSize = context.selectedImageSize
    // Integer maths truncates: a width of 480 gives 270 for landscape and 600 for 4:5, and a
    // 4000×3000 source gives 480×3000/4000 = 360. A zero source width is treated as 1 to avoid
    // division by zero.
    val rawHeight = when (gifMakerAspectId()) {
        "source" -> sourceSize?.let { width * it.height / it.width.coerceAtLeast(1) } ?: width
        "four_five" -> width * 5 / 4
        "landscape" -> width * 9 / 16
        else -> width
    }
    // The clamp can break the chosen ratio: a width of 240 with landscape gives 135, which is
    // raised to 160.
    val height = rawHeight.coerceIn(160, 1200)
    // Only 60 sources are counted, matching the upper bound shown at the top of the panel.
    val sourceCount = context.sourceFiles.count { it.extension.lowercase() in gifMakerImageExtensions }.coerceAtMost(60)
    val frameCount = GifMakerParameters.playbackFrameCount(sourceCount, gifMakerPlayback())
    val frameDuration = gifMakerFrameDuration()
    // Rough size estimate: about 0.12 bytes per pixel per frame.
    val estimatedBytes = (width.toLong() * height * frameCount * 0.12).toLong().coerceAtLeast(1L)
    // The thresholds are 12 MiB and 6 MiB; the larger one is tested first so the stronger warning
    // wins.
    val warning = when {
        estimatedBytes > 12_582_912L -> "预计偏大，建议降低尺寸、帧率或缩短片段"
        estimatedBytes > 6_291_456L -> "文件可能较大，分享前建议先预览确认"
        else -> null
    }
    return GifMakerEstimate(width, height, frameCount, frameDuration, estimatedBytes, warning)
}

@Composable
private fun GifMakerExpandableSection(
    title: String,
    summary: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    val tokens = txgjPcTokens()
    Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)) {
        // The whole header acts as the toggle, and `stateDescription` reports its expanded state
        // to accessibility services.
        TextButton(onToggle, Modifier.fillMaxWidth().semantics { stateDescription = if (expanded) "已展开" else "已收起" }) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.labelLarge)
                // The summary is shown only while collapsed, since the open controls show the same
                // values.
                if (!expanded) Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The icon's description includes the section title, so screen readers can tell the
            // three toggles apart.
            Icon(if (expanded) Icons.Outlined.ArrowDropUp else Icons.Outlined.ArrowDropDown, if (expanded) "收起$title" else "展开$title", Modifier.padding(start = tokens.layout.featureCardTitleGap))
        }
        // Collapsed content leaves composition, so any number-field draft inside is discarded, and
        // reopening the section starts from the stored value.
        if (expanded) Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding)) { content() }
    }
}

@Composable
private fun GifMakerNumberField(
    label: String,
    value: String,
    suffix: String,
    minimum: Int,
    maximum: Int,
    onValueChange: (String) -> Unit,
) {
    // Text that is empty or non-numeric becomes the minimum, so "" gives "120" for the duration
    // field, and "1000" is clamped to "900".
    fun String.normalizeInteger(): String = (toIntOrNull()?.coerceIn(minimum, maximum) ?: minimum).toString()
    // Keyed on the label, so a field reused under a different label starts over with fresh state.
    var draft by remember(label) { mutableStateOf(value) }
    var lastCommitted by remember(label) { mutableStateOf(value) }
    var focused by remember(label) { mutableStateOf(false) }
    // Commits the normalized draft, shows it in the field and reports it to the caller in one
    // step; it runs when the field loses focus and when Enter is pressed.
    fun commitDraft() {
        val normalized = draft.normalizeInteger()
        draft = normalized
        lastCommitted = normalized
        onValueChange(normalized)
    }
    // Outside changes, such as a preset being applied, replace the draft; the field's own
    // committed values equal `lastCommitted`, so they don't echo back over what the user is
    // typing.
    LaunchedEffect(value, lastCommitted, label) {
        if (value != lastCommitted) {
            lastCommitted = value
            draft = value
        }
    }
    ImageWorkbenchNumberField(
        label = label,
        value = draft,
        onValueChange = {
            if (focused) {
                // Edits are taken only while focused. Out-of-range text like "9999" stays in the
                // draft without being reported until a commit clamps it.
                draft = it
                // While typing, only in-range values are applied; the rest is normalized on commit.
                it.toIntOrNull()?.takeIf { integer -> integer in minimum..maximum }?.let { integer ->
                    lastCommitted = integer.toString()
                    onValueChange(lastCommitted)
                }
            }
        },
        suffix = suffix,
        inputMode = ImageWorkbenchNumberInputMode.Integer,
        minValue = minimum.toDouble(),
        onFocusChanged = {
            val wasFocused = focused
            focused = it
            if (wasFocused && !it) commitDraft()
        },
        modifier = Modifier.onPreviewKeyEvent { event ->
            if (event.key == Key.Enter) {
                // Enter commits once, on key-down, and both key-down and key-up are consumed so
                // the field never receives them.
                if (event.type == KeyEventType.KeyDown) commitDraft()
                true
            } else {
                // Every other key passes through to the field unchanged.
                false
            }
        },
    )
}
