/*
 * Renders the rename inspector for the image workbench and validates its input. One text field
 * edits either a shared name or a per-file name for the selected file, depending on the scope
 * flag, and writes back through updateName. A launched effect prunes per-file entries whenever the
 * settings or the available file list change. Validation checks that an image is selected and
 * ready, that some name was changed, and that every available file yields a non-empty output name.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchParameterScopeSelector
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

@Composable
internal fun ChangeFilenameImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val selectedFile = context.selectedFile
    val settings = state.changeFilenameSettings
    val selectedPath = selectedFile?.absolutePath
    // Keyed on settings and the path string, so selecting another file resets the scope to whether
    // that file already has its own name.
    var individual by remember(settings, selectedPath) {
        mutableStateOf(settings.hasOverride(selectedFile))
    }
    val inputName = if (individual) settings.nameFor(selectedFile) else settings.unifiedName
    // Both the scope selector and the text field lock while the phase is busy or a run is
    // executing.
    val editingEnabled = !context.phase.isBusy && !context.isExecuting
    val availableSourceFiles = context.availableSourceFiles
    // Drop per-file names for files that are no longer available.
    LaunchedEffect(settings, availableSourceFiles) {
        settings.retainFiles(context.availableSourceFiles)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
        horizontalAlignment = Alignment.Start,
    ) {
        ImageWorkbenchParameterScopeSelector(
            individual = individual,
            onIndividualSelected = { nextIndividual ->
                individual = nextIndividual
                if (!nextIndividual) {
                    // Leaving individual mode passes the selected file to useUnifiedName; entering
                    // it only flips the local flag.
                    settings.useUnifiedName(selectedFile)
                }
            },
            enabled = editingEnabled,
            individualEnabled = selectedFile != null,
            title = "\u547d\u540d\u65b9\u5f0f",
            unifiedLabel = "\u7edf\u4e00\u547d\u540d",
            individualLabel = "\u5355\u4e2a\u547d\u540d",
        )
        ImageWorkbenchTooltip(text = "\u91cd\u540d\u81ea\u52a8\u7f16\u53f7\u3002") {
            val placeholderText = changeFilenamePlaceholder(selectedFile)
            val suffixText = changeFilenameExtensionText(selectedFile)
            val errorMessage = state.changeFilenameValidationMessage(context)

            ImageWorkbenchTextField(
                label = "\u65b0\u540d\u79f0",
                value = inputName,
                onValueChange = { settings.updateName(selectedFile, individual, it) },
                modifier = Modifier.fillMaxWidth(),
                suffix = suffixText,
                placeholder = placeholderText,
                enabled = editingEnabled,
                maxLength = 80,
                showCharacterCounter = false,
                errorText = errorMessage,
            )
        }
    }
}

/**
 * Checks run in order and the first failure wins; null means valid. For example, with a ready
 * selection and a changed shared name, one file whose output name is empty still returns the third
 * message.
 */
internal fun PresetImageFeatureSession.changeFilenameValidationMessage(context: ImageWorkbenchContext): String? {
    if (!context.hasSelectedImage || !context.selectedImageReady) return "\u8bf7\u5148\u9009\u62e9\u56fe\u7247"
    if (!changeFilenameSettings.hasNamingChanges(context.availableSourceFiles)) return "\u8bf7\u8f93\u5165\u65b0\u540d\u79f0"
    if (context.availableSourceFiles.any { sourceFile -> normalizedChangeFilenameSubject(sourceFile).isEmpty() }) return "\u8bf7\u8865\u5168\u6bcf\u5f20\u56fe\u7247\u7684\u65b0\u540d\u79f0"
    return null
}

internal fun PresetImageFeatureSession.normalizedChangeFilenameSubject(file: File?): String {
    return changeFilenameSettings.outputSubjectFor(file)
}

private fun changeFilenamePlaceholder(file: File?): String {
    // For "photo.png" this gives "photo"; for a null file, or ".png" whose base name is empty, it
    // falls back to "image_tool".
    return file?.nameWithoutExtension?.ifBlank { null } ?: "image_tool"
}

private fun changeFilenameExtensionText(file: File?): String {
    // For "photo.png" this gives ".png"; a file with no extension, or no file, gives ".jpg".
    return file?.extension?.ifBlank { null }?.let { ".$it" } ?: ".jpg"
}
