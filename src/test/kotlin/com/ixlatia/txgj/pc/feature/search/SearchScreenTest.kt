/*
 * Checks the search helpers. searchFeatures filters a given feature list by whitespace-separated
 * words, each of which must appear in the feature's name or keywords. searchSettingsMenus matches
 * settings menus by title and description.
 */
package com.ixlatia.txgj.pc.feature.search

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SearchScreenTest {
    private val features = listOf(AppFeature.CHANGE_SIZE, AppFeature.COMPRESSION, AppFeature.AI_CHANGE_BG, AppFeature.GIF_MAKER)

    @Test
    fun `typed words pick the features whose name or keywords hold all of them`() {
        assertEquals(listOf(AppFeature.AI_CHANGE_BG), searchFeatures("换底色", features))
        // Leading, trailing and repeated spaces are ignored, and both words must match the same
        // feature.
        assertEquals(listOf(AppFeature.AI_CHANGE_BG), searchFeatures(" 背景  ai ", features))
        assertEquals(listOf(AppFeature.GIF_MAKER), searchFeatures("gif", features))
        // Each word matches a different feature, so no feature holds both and the result is empty.
        assertTrue(searchFeatures("背景 gif", features).isEmpty())
        // A blank query returns no features rather than all of them.
        assertTrue(searchFeatures("   ", features).isEmpty())
    }

    @Test
    fun `settings menus match their title and description`() {
        assertEquals(listOf(SettingsMenu.Privacy), searchSettingsMenus("隐私"))
        assertEquals(listOf(SettingsMenu.About), searchSettingsMenus("客服"))
    }
}
