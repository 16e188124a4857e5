/*
 * Builds preset definitions for cloud AI image features. The single-image and dual-image builders
 * both go through cloudAiSpec and wrap its spec with a task kind; only the dual builder adds a
 * reference-image section. cloudAiSpec fixes the primary action to Execute and always appends a
 * feature-description panel as the last section. The source policy comes from the caller if one is
 * given; otherwise it is SingleImageSourcePolicy when a selected source is required, or
 * TextOnlyAiSourcePolicy when it is not.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureCapabilities
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourceKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy

internal fun singleImageCloudModule(
    key: AppFeature,
    primaryActionText: String,
    featureDescriptionTitle: String,
    featureDescriptionBody: String
): PresetImageFeatureDefinition {
    // With no sections passed in, the feature-description panel becomes the only toolbar section.
    return CloudAiImageFeatureDefinition(
        spec = cloudAiSpec(
            key = key,
            primaryActionText = primaryActionText,
            featureDescriptionTitle = featureDescriptionTitle,
            featureDescriptionBody = featureDescriptionBody,
            sections = emptyList()
        ),
        taskKind = ImageWorkbenchCloudAiTaskKind.SingleImage
    )
}

internal fun dualImageCloudModule(
    key: AppFeature,
    primaryActionText: String,
    referenceLabel: String,
    referenceEmptyDescription: String,
    featureDescriptionTitle: String,
    featureDescriptionBody: String
): PresetImageFeatureDefinition {
    // The reference image is kept under the id "referenceImagePath", while the current workbench
    // image serves as the target. The empty-state title is the reference label with a fixed
    // prefix.
    return CloudAiImageFeatureDefinition(
        spec = cloudAiSpec(
            key = key,
            primaryActionText = primaryActionText,
            featureDescriptionTitle = featureDescriptionTitle,
            featureDescriptionBody = featureDescriptionBody,
            sections = listOf(
                section(
                    referenceLabel,
                    referenceImage(
                        id = "referenceImagePath",
                        label = referenceLabel,
                        emptyTitle = "添加$referenceLabel",
                        emptyDescription = referenceEmptyDescription
                    ),
                    description = "当前工作台图片为目标图"
                )
            )
        ),
        taskKind = ImageWorkbenchCloudAiTaskKind.DualImage
    )
}

/**
 * featureDescriptionId defaults to the key code plus "_intro", so a code of "abc" gives
 * "abc_intro". Example: requiresSelectedSource = false with no sourcePolicy resolves to
 * TextOnlyAiSourcePolicy.
 */
internal fun cloudAiSpec(
    key: AppFeature,
    primaryActionText: String,
    featureDescriptionTitle: String,
    featureDescriptionBody: String,
    requiresSelectedSource: Boolean = true,
    featureDescriptionId: String = "${key.code}_intro",
    sourcePolicy: ImageWorkbenchSourcePolicy? = null,
    sections: List<PresetToolbarSection>
): PresetImageFeatureSpec {
    // The description section is appended after the caller's sections, so it always renders last.
    return PresetImageFeatureSpec(
        key = key,
        primaryActionText = primaryActionText,
        primaryActionMode = ImageWorkbenchPrimaryActionMode.Execute,
        capabilities = ImageFeatureCapabilities(requiresSelectedSource = requiresSelectedSource),
        sourcePolicy = sourcePolicy
            ?: if (requiresSelectedSource) SingleImageSourcePolicy else TextOnlyAiSourcePolicy,
        sections = sections + section(
            "功能说明",
            PresetToolbarItem.ResultPanel(
                featureDescriptionId,
                featureDescriptionTitle,
                featureDescriptionBody
            ),
            id = "cloud_feature_description"
        )
    )
}

/**
 * Accepts no source kinds and no multi-selection. It applies when a feature does not require a
 * selected source.
 */
private val TextOnlyAiSourcePolicy = ImageWorkbenchSourcePolicy(
    acceptedKinds = emptySet(),
    multiple = false
)

/**
 * Allows multi-selection of images only, capped at five files.
 */
internal val limitedBatchAiImageSourcePolicy =
    ImageWorkbenchSourcePolicy(
        acceptedKinds = setOf(ImageWorkbenchSourceKind.Images),
        multiple = true,
        maxSelectedFiles = 5
    )
