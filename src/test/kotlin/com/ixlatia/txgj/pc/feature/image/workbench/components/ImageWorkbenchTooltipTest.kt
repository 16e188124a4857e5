package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.feature.records.nodes
import com.ixlatia.txgj.pc.feature.records.settle
import com.ixlatia.txgj.pc.feature.records.text
import kotlin.test.Test
import kotlin.test.assertEquals

/** A control wrapped in a tooltip keeps the place its caller gives it (the billing hint, weighted cells). */
class ImageWorkbenchTooltipTest {
    @Test
    fun `the caller's align and weight reach the parent layout`() {
        val scene = ImageComposeScene(200, 200) {
            MaterialTheme {
                Box(Modifier.fillMaxSize()) {
                    ImageWorkbenchTooltip("积分说明", Modifier.align(Alignment.BottomEnd)) { Text("?") }
                    Row(Modifier.fillMaxWidth()) {
                        ImageWorkbenchTooltip("说明", Modifier.weight(1f)) { Text("甲", Modifier.fillMaxWidth()) }
                        Text("乙", Modifier.weight(1f))
                    }
                }
            }
        }
        try {
            scene.settle()
            val bounds = scene.nodes().associate { it.text() to it.boundsInRoot }
            assertEquals(200f to 200f, bounds.getValue("?").right to bounds.getValue("?").bottom)
            assertEquals(100f, bounds.getValue("甲").width)
            assertEquals(100f, bounds.getValue("乙").left)
        } finally {
            scene.close()
        }
    }
}
