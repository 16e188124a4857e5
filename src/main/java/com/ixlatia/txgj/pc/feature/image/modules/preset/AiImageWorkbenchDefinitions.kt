/*
 * Gathers every AI workbench preset feature definition into one list: the four generation features
 * plus nine others.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal object AiImageWorkbenchDefinitions {
    /**
     * The thirteen entries are kept in exactly the order written here, starting with background
     * replacement.
     */
    val all: List<PresetImageFeatureDefinition> = listOf(
        AiChangeBackgroundFeatureDefinition,
        QualityRestoreFeatureDefinition,
        TextToImageFeatureDefinition,
        AiImageEditFeatureDefinition,
        PortraitRetouchFeatureDefinition,
        SemanticMattingFeatureDefinition,
        OldPhotoRestoreFeatureDefinition,
        RemoveWatermarkFeatureDefinition,
        FaceSwapFeatureDefinition,
        HeadSwapFeatureDefinition,
        OutfitChangeFeatureDefinition,
        HdRestoreFeatureDefinition,
        CloudOneClickMattingFeatureDefinition
    )
}
