/*
 * Defines the GIF maker image feature as a preset spec plus workbench hooks. The spec lays out one
 * parameter section of options, number fields, a text field and a color picker, each with a
 * default. The object's overrides route the inspector, validation and action preview to
 * GIF-specific composables and helpers. Inspector interactions and the playback shortcut talk to
 * the inspector by writing keys into the preset session's transientValues map. Every hook first
 * narrows the generic session with requirePresetImageFeatureSession. Processing runs without
 * login.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

/**
 * Number fields carry their default as a string with a min and max. Width starts at 480 within 240
 * to 720, and height at 480 within 160 to 1200. The background picker's choices come from the ids
 * of gifMakerBackgroundOptions.
 */
internal object GifMakerFeatureDefinition : PresetImageFeatureDefinition(
    localImageExportSpec(
        AppFeature.GIF_MAKER,
        "开始制作",
        gifSourcePolicy,
        ImageWorkbenchWorkspaceBehavior.Gif,
        listOf(
            section(
                "GIF 参数",
                options(
                    "gifPreset",
                    *gifMakerPresetOptions.toTypedArray(),
                    defaultId = "standard",
                    columns = 3,
                ),
                options(
                    "selectedAspectId",
                    *gifMakerAspectOptions.toTypedArray(),
                    defaultId = "square",
                    columns = 2,
                ),
                options(
                    "fitMode",
                    *gifMakerFitOptions.toTypedArray(),
                    defaultId = "contain",
                    style = PresetOptionStyle.Segmented,
                ),
                numberField(
                    "outputWidth",
                    "输出宽度",
                    "480",
                    "px",
                    minValue = 240.0,
                    maxValue = 720.0,
                ),
                numberField(
                    "outputHeight",
                    "输出高度",
                    "480",
                    "px",
                    minValue = 160.0,
                    maxValue = 1200.0,
                ),
                numberField(
                    "imageFrameDurationMs",
                    "图片帧时长",
                    "300",
                    "ms",
                    minValue = 120.0,
                    maxValue = 900.0,
                ),
                options(
                    "selectedPlaybackId",
                    *gifMakerPlaybackOptions.toTypedArray(),
                    defaultId = "forward",
                    style = PresetOptionStyle.Segmented,
                ),
                options(
                    "loopMode",
                    *gifMakerLoopOptions.toTypedArray(),
                    defaultId = "infinite",
                    style = PresetOptionStyle.Segmented,
                ),
                numberField(
                    "loopCount",
                    "循环次数",
                    "1",
                    "次",
                    minValue = 1.0,
                    maxValue = 5.0,
                ),
                textField(
                    "gifText",
                    "文字",
                    "",
                    maxLength = 28,
                    showCharacterCounter = true,
                ),
                options(
                    "gifTextPosition",
                    *gifMakerTextPositionOptions.toTypedArray(),
                    defaultId = "none",
                    columns = 2,
                ),
                colorPicker(
                    "backgroundColorHex",
                    "背景颜色",
                    "#FFFFFF",
                    gifMakerBackgroundOptions.map { it.id },
                ),
            ),
        ),
    ),
) {
    override val requiresLoginBeforeProcessing: Boolean = false

    // Any inspector interaction overwrites the toolbar mode with "timeline", whatever mode was set
    // before.
    override fun onInspectorInteraction(state: ImageFeatureSession) {
        state.requirePresetImageFeatureSession().transientValues["gifToolbarMode"] = "timeline"
    }

    // Returning false with zero or one source file leaves the shortcut unhandled and writes
    // nothing to the session.
    override fun onPreviewToggleShortcut(state: ImageFeatureSession, context: ImageWorkbenchContext): Boolean {
        // Toggling playback only makes sense with more than one frame.
        if (context.sourceFiles.size <= 1) {
            return false
        }
        // A fresh nanoTime string makes each key press store a different value. A reader that
        // reacts to changes in this entry therefore sees every press as new, where a constant
        // would look unchanged after the first.
        state.requirePresetImageFeatureSession().transientValues["gifKeyboardToggleCommand"] =
            System.nanoTime().toString()
        return true
    }

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        // The crop session and actions are not used; only the preset session, context and modifier
        // reach the GIF inspector.
        GifMakerFeatureInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    // A null result means the current settings and sources pass validation.
    override fun validationMessage(state: ImageFeatureSession, context: ImageWorkbenchContext): String? =
        state.requirePresetImageFeatureSession().gifMakerValidationError(context)

    @Composable
    override fun ActionPreview(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        modifier: Modifier,
    ) {
        // The action preview area shows the GIF validation message for the same session and
        // context.
        GifMakerValidationMessage(state.requirePresetImageFeatureSession(), context, modifier)
    }

    // The reason is tested against two substrings in order, so the first match wins. A match on
    // the first replaces the reason with a fixed GIF message. A match on the second returns the
    // reason unchanged. Any other reason, such as "timeout", is appended after a fixed prefix.
    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String,
    ): String =
        when {
            reason.contains("\u7f16\u7801", ignoreCase = true) -> "GIF \u7f16\u7801\u5931\u8d25"
            reason.contains("\u81f3\u5c11\u9009\u62e9", ignoreCase = true) -> reason
            else -> "GIF \u6e32\u67d3\u5931\u8d25\uff1a$reason"
        }
}
