/*
 * Picks which of three stage composables fills the image workbench body, based on the feature's
 * result kind, whether a result preview is shown, and whether a required source image is selected.
 * The branches are tested in order, so the text-to-image prompt stage takes precedence over the
 * workspace. Each stage receives only the callbacks it uses.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchResultKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchTextPromptDelegate

import java.io.File

@Composable
internal fun ImageWorkbenchStageContent(
    context: ImageWorkbenchContext,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    actions: ImageWorkbenchActions,
    cropSession: ImageWorkbenchCropSession,
    onOpenOutputDirectory: (File) -> Unit,
    onOpenRecordDetail: (Long) -> Unit,
    onRequestRemoveFile: (File) -> Unit,
    modifier: Modifier
) {
    when {
        // Text-to-image features show the prompt stage until a preview is shown. For this result
        // kind, the definition must also implement ImageWorkbenchTextPromptDelegate, or the cast
        // below throws.
        definition.presentation.resultKind == ImageWorkbenchResultKind.TextToImage &&
            !context.showsResultPreview -> {
            TextToImagePromptStage(
                delegate = definition as ImageWorkbenchTextPromptDelegate,
                featureState = featureState,
                context = context,
                actions = actions,
                modifier = modifier
            )
        }

        (!context.hasSelectedImage && definition.capabilities.requiresSelectedSource) || !context.showsResultPreview -> {
            // Reached by any other feature without a preview, and also when a preview is requested
            // but a required source image is missing. For example, showsResultPreview true,
            // hasSelectedImage false and requiresSelectedSource true still lands here.
            ImageWorkbenchWorkspace(
                context = context,
                definition = definition,
                featureState = featureState,
                actions = actions,
                cropSession = cropSession,
                onRequestRemoveFile = onRequestRemoveFile,
                modifier = modifier
            )
        }

        else -> {
            // Only reached when a preview is shown and either an image is selected or the feature
            // needs no source.
            ImageWorkbenchResultStage(
                context = context,
                definition = definition,
                featureState = featureState,
                actions = actions,
                onOpenOutputDirectory = onOpenOutputDirectory,
                onOpenRecordDetail = onOpenRecordDetail,
                modifier = modifier
            )
        }
    }
}
