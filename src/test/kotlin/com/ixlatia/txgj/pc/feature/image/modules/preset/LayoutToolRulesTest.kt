/*
 * Checks the layout tools at three levels. The first is the engine parameters that the watermark
 * and print definitions put in a CropThenImageEnginePlan. The second is the pure function that
 * turns wheel steps into print paper zoom. The third is two Compose scenes driven by synthetic
 * pointer events. The parameters helper builds a 400×300 context, applies the test's edits to the
 * preset session, and asserts the plan type before returning its map. The scene tests render a
 * definition's WorkspaceCanvas in an ImageComposeScene and call settle after each event so
 * recomposition catches up. They read the outcome through the zoom callback or the swap action.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.image.drawImage
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.records.nodes
import com.ixlatia.txgj.pc.feature.records.settle
import java.io.File
import java.nio.file.Path
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Watermark placement, print layout and paper zoom rules the layout tools rest on. */
class LayoutToolRulesTest {
    @TempDir
    lateinit var dir: Path

    private fun parameters(
        definition: ImageWorkbenchFeatureDefinition,
        sources: List<File>,
        edit: PresetImageFeatureSession.() -> Unit = {},
    ): Map<String, String> {
        val context = workbenchContext(definition.key, sources, selectedSize = IntSize(400, 300))
        val session = definition.session(context)
        session.requirePresetImageFeatureSession().edit()
        // assertIs fails the test if the definition returned any other plan type, such as
        // UnsupportedPlan, before the parameter map is read.
        return assertIs<ImageWorkbenchProcessPlan.CropThenImageEnginePlan>(definition.buildProcessPlan(session, context)).parameters
    }

    /**
     * Engine parameters are strings, so the value is parsed to Double and compared within 1e-4; a
     * missing key throws from the !! instead of producing the message.
     */
    private fun assertNear(expected: Double, actual: String?, message: String? = null) =
        assertTrue(abs(expected - actual!!.toDouble()) < 1e-4, "$message: expected $expected, got $actual")

    @Test
    fun `a watermark position preset sets the centre the engine draws at`() {
        val photo = dir.drawImage("photo.png", 400, 300).toFile()
        val positioned = parameters(ImageWatermarkFeatureDefinition, listOf(photo)) {
            textValues["text"] = "样张"
            // bottom_end puts the centre at 0.9 of the width and 0.9 of the height, that is
            // 360,270 on the 400×300 image.
            selectImageWatermarkPosition("bottom_end")
        }
        assertNear(0.9, positioned["watermarkCenterXRatio"], "x")
        assertNear(0.9, positioned["watermarkCenterYRatio"], "y")
        assertEquals("样张", positioned["watermarkText"])
        // With only text set, the image path is still sent, as an empty string.
        assertEquals("", positioned["watermarkImagePath"])

        // An unknown id leaves the centre where it was; a dragged watermark is marked custom.
        val moved = parameters(ImageWatermarkFeatureDefinition, listOf(photo)) {
            textValues["text"] = "样张"
            selectImageWatermarkPosition("top_start")
            selectImageWatermarkPosition("nowhere")
            markImageWatermarkCustomPosition()
            // The label now shows the custom-position text, yet the plan still sends the 0.1, 0.1
            // centre that top_start set.
            assertEquals("自定义位置", imageWatermarkSettings().positionLabel)
        }
        assertNear(0.1, moved["watermarkCenterXRatio"], "x")
        assertNear(0.1, moved["watermarkCenterYRatio"], "y")

        // A session whose text was never filled in blocks the plan with the missing-text message.
        val blank = workbenchContext(ImageWatermarkFeatureDefinition.key, listOf(photo), selectedSize = IntSize(400, 300))
        assertEquals(
            ImageWorkbenchProcessPlan.UnsupportedPlan("请输入水印文字"),
            ImageWatermarkFeatureDefinition.buildProcessPlan(ImageWatermarkFeatureDefinition.session(blank), blank),
        )
    }

    @Test
    fun `print items are laid out in a grid inside the paper margins`() {
        val sources = listOf(dir.drawImage("a.png", 400, 300).toFile(), dir.drawImage("b.png", 400, 300).toFile())
        // Default print settings put both images on page 0 of one A4 page, with PDF output.
        val shared = parameters(ImagePrintFeatureDefinition, sources)
        assertEquals(listOf("0,0", "1", "A4", "pdf"), listOf("printPageIndexes", "printPageCount", "printPaperPreset", "format").map(shared::getValue))
        // printItemRects holds one left,top,width,height rect per item, separated by semicolons,
        // all as fractions of the page.
        val (first, second) = shared.getValue("printItemRects").split(";").map { rect -> rect.split(",").map(String::toDouble) }
        // A4 with the 5 mm default margin: 5/210 on the sides, 5/297 at the top and bottom.
        val left = 5.0 / 210.0
        val top = 5.0 / 297.0
        assertEquals(left, first[0], 1e-4)
        assertTrue(first[1] >= top && first[1] + first[3] <= 1 - top)
        // The width and height fractions keep the 4:3 ratio of the 400×300 sources.
        assertEquals(4.0 / 3.0, first[2] / first[3], 1e-3)
        // Two items share one row, a 0.025 gap apart, and together fill the content width.
        assertEquals(first[1], second[1], 1e-6)
        // Worked numbers: content width is 1 − 2 × 5/210 ≈ 0.95238; minus the 0.025 gap and halved
        // gives ≈ 0.46369 per item, so the second item starts at ≈ 0.5125 and ends at ≈ 0.97619.
        assertEquals(first[0] + first[2] + 0.025, second[0], 1e-4)
        assertEquals(1 - left, second[0] + second[2], 1e-4)

        val onePerPage = parameters(ImagePrintFeatureDefinition, sources) {
            // SINGLE_IMAGE_PAGE gives each image its own page: indexes 0 and 1, two pages in all.
            selectedValues["printPageMode"] = "SINGLE_IMAGE_PAGE"
        }
        assertEquals(listOf("0,1", "2"), listOf("printPageIndexes", "printPageCount").map(onePerPage::getValue))
        // The definition's featureCode must map back to the ImagePrint operation.
        assertEquals(ImageFeatureOperation.ImagePrint, ImageFeatureOperation.fromFeatureId(ImagePrintFeatureDefinition.featureCode))
    }

    @Test
    fun `the paper zooms by wheel steps within its limits`() {
        // Each unit of positive delta divides the zoom by 1.12 and each unit of negative delta
        // multiplies by it: 1 → ≈ 0.893 for +1, 1 → 1.2544 for −2.
        assertEquals(1f / 1.12f, nextPrintPaperZoomForWheel(paperZoom = 1f, wheelDelta = 1f), 1e-4f)
        assertEquals(1.12f * 1.12f, nextPrintPaperZoomForWheel(paperZoom = 1f, wheelDelta = -2f), 1e-4f)
        // 2.9 × 1.12^40 lies far above 3 and clamps to 3; 0.5 / 1.12^4 ≈ 0.318 lies below 0.45 and
        // clamps to 0.45.
        assertEquals(3f, nextPrintPaperZoomForWheel(paperZoom = 2.9f, wheelDelta = -40f))
        assertEquals(0.45f, nextPrintPaperZoomForWheel(paperZoom = 0.5f, wheelDelta = 4f))
    }

    @Test
    fun `each Ctrl+wheel step on the image-to-PDF paper zooms on from the last one`() {
        val photo = dir.drawImage("a.png", 400, 300).toFile()
        val context = workbenchContext(ImageToPdfFeatureDefinition.key, listOf(photo), selectedSize = IntSize(400, 300))
        // All action callbacks are no-ops; this test observes only the zoom.
        val actions = ImageWorkbenchActions(
            {}, {}, {}, {}, {}, {}, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        )
        // zoom is Compose state, so each change made through the callback recomposes the canvas
        // with the new value, and that value is what the next wheel step starts from.
        var zoom by mutableStateOf(1f)
        val scene = ImageComposeScene(600, 800) {
            MaterialTheme {
                ImageToPdfFeatureDefinition.WorkspaceCanvas(
                    ImageToPdfFeatureDefinition.rememberFeatureSession(context), context,
                    ImageWorkbenchCropSession(listOf(photo)), actions, zoom, { zoom = it }, Modifier.fillMaxSize(),
                )
            }
        }
        try {
            scene.settle()
            // Two Ctrl+scroll steps of −1 must compound to 1 × 1.12 × 1.12 ≈ 1.2544, which holds
            // only if the second step read the zoom the first one set.
            repeat(2) {
                scene.sendPointerEvent(
                    PointerEventType.Scroll,
                    Offset(300f, 400f),
                    scrollDelta = Offset(0f, -1f),
                    keyboardModifiers = PointerKeyboardModifiers(isCtrlPressed = true),
                )
                scene.settle()
            }
            assertEquals(1.12f * 1.12f, zoom, 1e-4f)
        } finally {
            // Closing in finally releases the scene even when an assertion fails.
            scene.close()
        }
    }

    @Test
    fun `a collage tile dragged after two others were swapped lands on the tile now under it`() {
        val (a, b, c) = listOf("a.png", "b.png", "c.png").map { dir.drawImage(it, 400, 300).toFile() }
        // context is state, so assigning it later feeds the canvas a new source order without
        // rebuilding the scene.
        var context by mutableStateOf(workbenchContext(ImageCollageFeatureDefinition.key, listOf(a, b, c)))
        // The two-argument callback receives the dragged tile's source file and the target file;
        // the test records them by file name.
        val swaps = mutableListOf<Pair<String, String>>()
        val actions = ImageWorkbenchActions(
            {}, {}, {}, {}, {}, {}, { source, target -> swaps += source.name to target.name }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        )
        val scene = ImageComposeScene(800, 800) {
            MaterialTheme {
                ImageCollageFeatureDefinition.WorkspaceCanvas(
                    ImageCollageFeatureDefinition.rememberFeatureSession(context), context,
                    ImageWorkbenchCropSession(listOf(a, b, c)), actions, 1f, {}, Modifier.fillMaxSize(),
                )
            }
        }
        // Polls up to 50 times, 50 ms apart, for a node whose content description starts with the
        // tile-number label, because the tile may not be in the tree yet; after about 2.5 s the
        // test fails.
        fun centreOfTile(number: Int): Offset {
            repeat(50) {
                scene.settle()
                scene.nodes().firstOrNull { node ->
                    node.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.startsWith("第 $number 张") } == true
                }?.let { return it.boundsInRoot.center }
                Thread.sleep(50)
            }
            error("tile $number not shown")
        }
        try {
            val first = centreOfTile(1)
            // Hovers the first tile while the order is still a, b, c.
            scene.sendPointerEvent(PointerEventType.Move, first)
            // The new order a, c, b puts c.png in tile 2.
            context = workbenchContext(ImageCollageFeatureDefinition.key, listOf(a, c, b))
            val second = centreOfTile(2)
            // The press is held 800 ms before the pointer moves to the second tile in ten steps,
            // settling after each.
            scene.sendPointerEvent(PointerEventType.Press, first)
            Thread.sleep(800)
            scene.settle()
            for (step in 1..10) {
                scene.sendPointerEvent(PointerEventType.Move, first + (second - first) * (step / 10f))
                scene.settle()
            }
            scene.sendPointerEvent(PointerEventType.Release, second)
            scene.settle()
            // The swap must name c.png, the file under tile 2 after the reorder, not b.png, which
            // was there when the pointer first hovered.
            assertEquals(listOf("a.png" to "c.png"), swaps)
        } finally {
            scene.close()
        }
    }
}
