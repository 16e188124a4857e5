package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.feature.FeatureCatalog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ImageWorkbenchFeatureRegistryTest {
    @Test
    fun `every tool the home screen offers opens with its own definition`() {
        (FeatureCatalog.localFeatures + FeatureCatalog.homeAiFeatures)
            .filterNot { it == AppFeature.IMAGE_EDITOR }
            .forEach { feature -> assertEquals(feature, ImageWorkbenchFeatureRegistry.definitionFor(feature).key) }
        // The layered editor has its own screen, not a workbench.
        assertFailsWith<IllegalStateException> { ImageWorkbenchFeatureRegistry.definitionFor(AppFeature.IMAGE_EDITOR) }
    }
}
