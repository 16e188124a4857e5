/*
 * Defines the EXIF info feature, which exports nothing and uses its primary button to copy
 * metadata rather than to save. The inspector and the button coordinate through the preset
 * session's transient values. The button is usable only while a regular file is selected and
 * exifInfoCopyAvailable is "true", and a click records a request under exifInfoCopyRequested.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

internal object ExifInfoFeatureDefinition : PresetImageFeatureDefinition(
    PresetImageFeatureSpec(
        key = AppFeature.EXIF_INFO,
        primaryActionText = "复制信息",
        primaryActionMode = ImageWorkbenchPrimaryActionMode.Disabled,
        capabilities = nonExportImageCapabilities,
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.NoCropTool,
        sections = emptyList()
    )
) {
    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier
    ) {
        ExifInfoImageFeatureInspector(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            modifier = modifier
        )
    }

    /**
     * Ignores defaultEnabled and applies the same two checks that onPrimaryActionClick repeats.
     */
    override fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean
    ): Boolean {
        return context.selectedFile?.isFile == true &&
            state.requirePresetImageFeatureSession().transientValues.get("exifInfoCopyAvailable") == "true"
    }

    override fun onPrimaryActionClick(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): Boolean {
        val preset = state.requirePresetImageFeatureSession()
        val file = context.selectedFile
        // The checks run again when the click arrives; if either fails, the method returns false
        // without recording a request.
        if (file?.isFile != true || preset.transientValues.get("exifInfoCopyAvailable") != "true") {
            return false
        }
        // Stores the current nanosecond timestamp as a string, so each request writes a value that
        // differs from the one before.
        preset.transientValues.set("exifInfoCopyRequested", System.nanoTime().toString())
        return true
    }
}
