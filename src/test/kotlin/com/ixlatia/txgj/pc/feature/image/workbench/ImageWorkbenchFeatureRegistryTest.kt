/*
 * Checks two catalog rules. Each feature in the local and home AI lists, apart from the image
 * editor, must resolve to a definition keyed by that same feature, and asking for the editor
 * throws IllegalStateException. The inspectors of five listed tools must neither scroll inside the
 * host nor go unbounded, and the filter's inspector is the reverse case.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.feature.FeatureCatalog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ImageWorkbenchFeatureRegistryTest {
    @Test
    fun `every tool the home screen offers opens with its own definition`() {
        (FeatureCatalog.localFeatures + FeatureCatalog.homeAiFeatures)
            .filterNot { it == AppFeature.IMAGE_EDITOR }
            .forEach { feature -> assertEquals(feature, ImageWorkbenchFeatureRegistry.definitionFor(feature).key) }
        // The layered editor has its own screen, not a workbench.
        assertFailsWith<IllegalStateException> { ImageWorkbenchFeatureRegistry.definitionFor(AppFeature.IMAGE_EDITOR) }
    }

    @Test
    fun `an inspector that scrolls by itself gets the host's height, not a second scroll`() {
        // Nested vertical scrolling fails at layout ("measured with an infinity maximum height").
        listOf(AppFeature.CHANGE_SIZE, AppFeature.IMAGE_WATERMARK, AppFeature.IMAGE_TO_PDF, AppFeature.PDF_TO_IMAGE, AppFeature.IMAGE_PRINT)
            .map { ImageWorkbenchFeaturePresentationCatalog.forFeature(it).inspector }
            .forEach { inspector ->
                assertFalse(inspector.scrollable)
                // Filling the available height gives the inspector a finite height for its own
                // scrolling.
                assertTrue(inspector.fillAvailableHeight)
            }
        val filter = ImageWorkbenchFeaturePresentationCatalog.forFeature(AppFeature.IMAGE_FILTER).inspector
        // The filter scrolls inside the host, so it must not ask for the full height.
        assertTrue(filter.scrollable && !filter.fillAvailableHeight)
    }
}
