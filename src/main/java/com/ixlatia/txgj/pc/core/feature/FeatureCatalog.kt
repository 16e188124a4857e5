/*
 * Derives two AppFeature lists once, at object initialization, both keeping enum order.
 */
package com.ixlatia.txgj.pc.core.feature

object FeatureCatalog {
    val localFeatures: List<AppFeature> = AppFeature.values()
        .filter {
            it.defaultCategory == FeatureCategory.LocalFeatures && it.visibleInPcV1
        }
        .sortedBy { if (it == AppFeature.IMAGE_EDITOR) 0 else 1 }

    val homeAiFeatures: List<AppFeature> = AppFeature.values()
        .filter { it.isAiFeature && it.visibleInPcV1 }
}
