/*
 * Builds a single lookup from each feature key to its image workbench definition, taken from the
 * local presets, the AI presets and the crop definition. The map's initializer also runs three
 * checks, and any failed require throws IllegalArgumentException. So a duplicate key, a visible
 * feature with no definition, or a text-to-image definition with no prompt delegate fails when the
 * object is first used. definitionFor is the only public lookup.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.feature.FeatureCatalog
import com.ixlatia.txgj.pc.feature.image.modules.crop.CropImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.AiImageWorkbenchDefinitions
import com.ixlatia.txgj.pc.feature.image.modules.preset.LocalImageWorkbenchDefinitions

internal object ImageWorkbenchFeatureRegistry {
    /**
     * Sources are added in order: local, AI, then crop.
     */
    private val definitions: List<ImageWorkbenchFeatureDefinition> = buildList {
        addAll(LocalImageWorkbenchDefinitions.all)
        addAll(AiImageWorkbenchDefinitions.all)
        add(CropImageFeatureDefinition)
    }

    /**
     * associateBy would keep the last definition for a repeated key, so the duplicate check below
     * rejects such input instead of letting it be lost.
     */
    private val definitionsByFeature: Map<AppFeature, ImageWorkbenchFeatureDefinition> =
        definitions.associateBy { it.key }.also { registered ->
            val duplicateFeatures = definitions
                .groupBy { it.key }
                .filterValues { it.size > 1 }
                .keys
            require(duplicateFeatures.isEmpty()) {
                duplicateFeatures.joinToString(
                    prefix = "图片工作台功能重复注册: ",
                    transform = AppFeature::code
                )
            }

            val visibleFeatures =
                FeatureCatalog.localFeatures + FeatureCatalog.homeAiFeatures
            // IMAGE_EDITOR is the one visible feature allowed to have no workbench definition.
            val missingFeatures = visibleFeatures
                .filterNot { it == AppFeature.IMAGE_EDITOR }
                .filterNot(registered::containsKey)
            require(missingFeatures.isEmpty()) {
                missingFeatures.joinToString(
                    prefix = "图片工作台可见功能未注册: ",
                    transform = AppFeature::code
                )
            }

            // A TextToImage result kind is valid only when the definition also implements
            // ImageWorkbenchTextPromptDelegate.
            val invalidTextPromptDefinitions = definitions.filter { definition ->
                definition.presentation.resultKind == ImageWorkbenchResultKind.TextToImage &&
                    definition !is ImageWorkbenchTextPromptDelegate
            }
            require(invalidTextPromptDefinitions.isEmpty()) {
                invalidTextPromptDefinitions.joinToString(
                    prefix = "文生图功能缺少提示词委托: ",
                    transform = { definition -> definition.key.code }
                )
            }
        }

    /**
     * An unregistered feature throws IllegalStateException through error rather than returning
     * null.
     */
    fun definitionFor(feature: AppFeature): ImageWorkbenchFeatureDefinition =
        definitionsByFeature[feature]
            ?: error("图片工作台功能未注册: ${feature.code}")
}
