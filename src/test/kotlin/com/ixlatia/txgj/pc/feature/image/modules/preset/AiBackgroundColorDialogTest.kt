/*
 * Renders the background colour dialog off screen and checks that its eight preset swatches share
 * their row width evenly. It also checks that clicking a swatch and then confirming reports that
 * colour's hex code.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixlatia.txgj.pc.feature.records.click
import com.ixlatia.txgj.pc.feature.records.clickText
import com.ixlatia.txgj.pc.feature.records.nodes
import com.ixlatia.txgj.pc.feature.records.settle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The colour dialog of 换底色 (change background colour). */
class AiBackgroundColorDialogTest {
    @Test
    fun `the colour dialog lays its preset colours side by side and confirms the one picked`() {
        val confirmed = mutableListOf<String>()
        val scene = ImageComposeScene(900, 900) {
            MaterialTheme {
                AiBackgroundColorDialog(initialColor = "#FFFFFF", onConfirm = { confirmed += it }, onDismiss = {})
            }
        }
        try {
            scene.settle()
            // A swatch is any node whose single content description contains a space followed by
            // #, the form name #RRGGBB.
            val swatches = scene.nodes().filter { node ->
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.singleOrNull()?.contains(" #") == true
            }
            assertEquals(8, swatches.size)
            // Each preset takes an equal share of its row, give or take a pixel of rounding.
            val widths = swatches.map { it.boundsInRoot.width }
            // Widths may differ by at most 1 pixel of rounding; a zero width would mean a
            // collapsed swatch.
            assertTrue(widths.min() > 0f && widths.max() - widths.min() <= 1f, "swatch widths $widths")

            scene.click(swatches.first { it.config[SemanticsProperties.ContentDescription].single() == "蓝色 #438EDB" })
            scene.clickText("确定")
            // Only the clicked colour is confirmed, not the initial #FFFFFF.
            assertEquals(listOf("#438EDB"), confirmed)
        } finally {
            scene.close()
        }
    }
}
