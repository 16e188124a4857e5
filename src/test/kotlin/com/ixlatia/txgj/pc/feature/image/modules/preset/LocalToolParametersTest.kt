/*
 * Checks that every visible feature has a workbench definition and that the local tools turn their
 * settings into the expected plan. The plan helper builds a context, by default over a 400×300
 * selection, applies edits to the preset session and returns whatever plan the definition builds.
 * The parameters helper also requires a CropThenImageEnginePlan for the given engine operation and
 * returns its string map. Sources are real images in a temp directory, so their extensions feed
 * the output format and their 4:3 size feeds the choice between crop and fit.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.image.drawImage
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.feature.FeatureCatalog
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureRegistry
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

/** The plan and engine parameters each local tool builds from its settings. */
class LocalToolParametersTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Draws a real image file; its extension is what the output format and extension assertions
     * depend on.
     */
    private fun image(name: String, width: Int = 400, height: Int = 300): File = dir.drawImage(name, width, height).toFile()

    private fun plan(
        definition: ImageWorkbenchFeatureDefinition,
        sources: List<File>,
        size: IntSize? = IntSize(400, 300),
        edit: PresetImageFeatureSession.() -> Unit = {},
    ): ImageWorkbenchProcessPlan {
        val context = workbenchContext(definition.key, sources, selectedSize = size)
        val session = definition.session(context)
        session.requirePresetImageFeatureSession().edit()
        return definition.buildProcessPlan(session, context)
    }

    private fun parameters(
        definition: ImageWorkbenchFeatureDefinition,
        operation: ImageFeatureOperation,
        sources: List<File>,
        edit: PresetImageFeatureSession.() -> Unit = {},
    ): Map<String, String> {
        // edit is passed by name because size sits before it with its own default.
        val plan = assertIs<ImageWorkbenchProcessPlan.CropThenImageEnginePlan>(plan(definition, sources, edit = edit))
        assertEquals(operation, plan.operation)
        return plan.parameters
    }

    @Test
    fun `every visible tool has a definition`() {
        // The image editor is excluded; every other local and home AI feature must resolve to a
        // definition keyed by that same feature.
        val visible = (FeatureCatalog.localFeatures + FeatureCatalog.homeAiFeatures).filterNot { it == AppFeature.IMAGE_EDITOR }
        visible.forEach { feature -> assertEquals(feature, ImageWorkbenchFeatureRegistry.definitionFor(feature).key) }
    }

    @Test
    fun `resize tools pass the target size, crop mode and DPI`() {
        val png = image("a.png")
        val size = parameters(ChangeSizeImageFeatureDefinition, ImageFeatureOperation.ChangeSize, listOf(png)) {
            // The two_inch preset gives 413×579 at 300 DPI in crop mode, and the PNG source keeps
            // the png extension.
            selectedValues["selectedSize"] = "two_inch"
        }
        assertEquals(listOf("413", "579", "300", "crop", "png"), listOf("width", "height", "dpi", "resizeMode", "extension").map(size::getValue))

        // Another aspect ratio than the source's is cropped first; the same ratio is only scaled.
        val jpg = image("b.jpg")
        // 200×200 is 1:1 against the source's 4:3; the pixel tool sends no dpi key at all.
        val cropped = parameters(ModifyPixelImageFeatureDefinition, ImageFeatureOperation.ModifyPixel, listOf(jpg)) {
            textValues["targetWidth"] = "200"
            textValues["targetHeight"] = "200"
        }
        assertEquals(listOf("200", "200", "crop", "jpg"), listOf("width", "height", "resizeMode", "extension").map(cropped::getValue))
        assertEquals(null, cropped["dpi"])
        // 200×150 is the source's own 4:3, so fit mode; this tool also carries the entered DPI.
        val scaled = parameters(ModifyResolutionImageFeatureDefinition, ImageFeatureOperation.ModifyResolution, listOf(jpg)) {
            textValues["targetWidth"] = "200"
            textValues["targetHeight"] = "150"
            textValues["targetDpi"] = "150"
        }
        assertEquals(listOf("fit", "150"), listOf("resizeMode", "dpi").map(scaled::getValue))

        // A missing size blocks the plan with the same message the panel shows.
        val blocked = plan(ModifyPixelImageFeatureDefinition, listOf(jpg), size = null)
        assertEquals(ImageWorkbenchProcessPlan.UnsupportedPlan("请先选择图片"), blocked)
    }

    @Test
    fun `format, DPI and compression tools choose the output format and quality`() {
        val png = image("a.png")
        val jpeg = image("b.jpeg")
        val toJpg = parameters(FormatConvertImageFeatureDefinition, ImageFeatureOperation.FormatConvert, listOf(png)) {
            selectedValues["selectedTargetFormat"] = "JPG"
            // Slider value 90 becomes quality 0.9, and JPG output, which has no alpha, gets a
            // #FFFFFF background.
            sliderValues["formatQuality"] = 90f
        }
        assertEquals(listOf("jpg", "jpg", "0.9", "#FFFFFF"), listOf("format", "extension", "quality", "backgroundColor").map(toJpg::getValue))

        val dpi = parameters(ChangeDpiImageFeatureDefinition, ImageFeatureOperation.ChangeDpi, listOf(jpeg)) {
            textValues["targetDpi"] = "600"
        }
        // Only dpi and extension are compared; a .jpeg source yields the jpg extension.
        assertEquals(mapOf("dpi" to "600", "extension" to "jpg"), dpi.filterKeys { it == "dpi" || it == "extension" })

        // PNG stays lossless: only the size ratio shrinks it. JPEG takes the quality slider.
        val pngCompression = parameters(CompressionImageFeatureDefinition, ImageFeatureOperation.Compression, listOf(png)) {
            // For PNG the quality slider at 50 still gives quality 1.0, while the size slider at
            // 60 becomes sizeRatio 0.6.
            sliderValues["compressionQuality"] = 50f
            sliderValues["sizeCompressionRatio"] = 60f
        }
        assertEquals(listOf("png", "1.0", "0.6"), listOf("format", "quality", "sizeRatio").map(pngCompression::getValue))
        val jpgCompression = parameters(CompressionImageFeatureDefinition, ImageFeatureOperation.Compression, listOf(jpeg)) {
            // For JPEG the quality slider at 50 becomes 0.5, and the untouched size ratio stays
            // 1.0.
            sliderValues["compressionQuality"] = 50f
        }
        assertEquals(listOf("jpg", "0.5", "1.0", "#FFFFFF"), listOf("format", "quality", "sizeRatio", "backgroundColor").map(jpgCompression::getValue))

        val circle = parameters(CircleImageFeatureDefinition, ImageFeatureOperation.CircleImage, listOf(png)) {
            selectedValues["outputFormat"] = "ColorBackgroundJpg"
            // The spaces around the hex value are trimmed before it reaches backgroundColor.
            textValues["jpgBackgroundColorHex"] = " #F4D7D7 "
        }
        assertEquals(listOf("jpg", "#F4D7D7"), listOf("format", "backgroundColor").map(circle::getValue))
    }
}
