/*
 * Checks FeatureCatalog's home lists: the local list starts with the image editor and holds only
 * visible local features, the AI list is non-empty and visible-only, and two named features stay
 * out.
 */
package com.ixlatia.txgj.pc.core.feature

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FeatureCatalogTest {
    @Test
    fun `home lists show only visible features of their category, editor first`() {
        val local = FeatureCatalog.localFeatures
        val ai = FeatureCatalog.homeAiFeatures

        assertEquals(AppFeature.IMAGE_EDITOR, local.first())
        assertTrue(local.all { it.defaultCategory == FeatureCategory.LocalFeatures && it.visibleInPcV1 })
        assertTrue(ai.isNotEmpty() && ai.all { it.isAiFeature && it.visibleInPcV1 })
        assertTrue(AppFeature.SEMANTIC_MATTING !in ai && AppFeature.CHANGE_BG !in local)
    }
}
