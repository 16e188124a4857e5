/*
 * Runs each local workbench tool end to end: a tool definition and a settings edit produce
 * per-source plans, the harness's execution service runs them, and the outputs are checked for
 * size, format, DPI, colour and name. plans seeds the tool's context with the first source's
 * dimensions and applies the edit before building; run turns that configuration into a request and
 * fails the test on any failed source. Most tests use the harness's default engine; the WebP test
 * builds a NativeImageEngine from a CLI bridge with a KotlinImageEngine passed in alongside.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.image.ImageOutputNamingPolicy
import com.ixlatia.txgj.image.KotlinImageEngine
import com.ixlatia.txgj.image.NativeImageEngine
import com.ixlatia.txgj.image.nativebridge.NativeImageCliBridge
import com.ixlatia.txgj.pc.feature.image.modules.preset.ChangeDpiImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.ChangeFilenameImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.ChangeSizeImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.CircleImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.CompressionImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.FormatConvertImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.ImageCollageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.ModifyPixelImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.ModifyResolutionImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.PhotoSheetImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.modules.preset.PresetImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.modules.preset.requirePresetImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.modules.preset.session
import com.ixlatia.txgj.pc.feature.image.modules.preset.workbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessResult
import com.ixlatia.txgj.pc.feature.image.workbench.PerSourceProcessingConfiguration
import com.ixlatia.txgj.pc.feature.image.workbench.buildPerSourceProcessingConfiguration
import com.ixlatia.txgj.pc.feature.image.workbench.components.readEmbeddedDpiValues
import java.io.File
import java.nio.file.Path
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * Each local tool as the workbench runs it: the tool's settings build its plan per source, the
 * execution service runs it on the Kotlin engine, and the outputs are read back.
 */
class LocalToolJobsTest {
    /**
     * JUnit sets this after the test instance is built, before each test method runs.
     */
    @TempDir
    lateinit var temp: File

    /**
     * lazy defers reading temp until first use; a plain initializer would run at construction,
     * before JUnit sets the lateinit field, and throw.
     */
    private val output by lazy { File(temp, "out") }

    /** The per-source plans the processing coordinator builds from the tool's settings. */
    private fun plans(
        definition: ImageWorkbenchFeatureDefinition,
        sources: List<File>,
        edit: PresetImageFeatureSession.() -> Unit,
    ): PerSourceProcessingConfiguration {
        // Only the first source is decoded; its width and height become the context's
        // selectedSize.
        val first = sources.first().readPicture()
        val context = workbenchContext(definition.key, sources, selectedSize = IntSize(first.width, first.height))
        val session = definition.session(context)
        // The edit changes the session's selected, text or slider values before the configuration
        // is built, so the plans reflect it.
        session.requirePresetImageFeatureSession().edit()
        return buildPerSourceProcessingConfiguration(sources, session, context, definition)
    }

    private fun WorkbenchExportHarness.run(
        definition: ImageWorkbenchFeatureDefinition,
        sources: List<File>,
        edit: PresetImageFeatureSession.() -> Unit = {},
    ): ImageWorkbenchProcessResult = runBlocking {
        val perSource = plans(definition, sources, edit)
        // The request needs one plan up front, taken from the first source; a null plan for that
        // source fails here through the !!.
        val request = localRequest(definition.key, sources, output, perSource.planFor(sources.first())!!)
            .copy(planForSource = perSource::planFor)
        // Any failed source fails the test with the list in the message, so later asserts only see
        // complete batches.
        service.process(request).also { result -> assertEquals(emptyList(), result.failedFiles) }
    }

    /**
     * Throws if the file carries no DPI or the pair's first value is null.
     */
    private fun File.dpi(): Double = readEmbeddedDpiValues()!!.first!!

    /**
     * Masking with 0xFFFFFF drops the alpha byte so colours compare as plain RGB.
     */
    private fun rgb(file: File, x: Int, y: Int): Int = file.readPicture().getRGB(x, y) and 0xFFFFFF

    /** Within JPEG's error of [rgb], channel by channel. */
    private fun Int.near(rgb: Int): Boolean =
        listOf(16, 8, 0).all { shift -> abs((this shr shift and 0xFF) - (rgb shr shift and 0xFF)) < 24 }

    @Test
    fun `change size crops to the chosen preset and writes its DPI`() = WorkbenchExportHarness().use { harness ->
        val sources = listOf(drawPicture(File(temp, "in/a.png"), 400, 300), drawPicture(File(temp, "in/b.jpg"), 400, 300, "jpg"))
        // two_inch names one of the tool's size presets; both 400x300 sources are brought to it.
        val result = harness.run(ChangeSizeImageFeatureDefinition, sources) { selectedValues["selectedSize"] = "two_inch" }

        // Each output keeps its source's format, in input order.
        assertEquals(listOf("png", "jpg"), result.savedFiles.map { it.extension })
        result.savedFiles.forEach { file ->
            val image = file.readPicture()
            assertEquals(413 to 579, image.width to image.height)
            assertEquals(300.0, file.dpi(), 0.5)
        }
        // Two flat colours deflate to a few kilobytes (stored uncompressed they take about 950).
        assertTrue(result.savedFiles.first().length() < 50_000, "${result.savedFiles.first().length()} bytes")
    }

    @Test
    fun `modify resolution scales to the typed size and writes the typed DPI`() = WorkbenchExportHarness().use { harness ->
        val sources = listOf(drawPicture(File(temp, "in/a.png"), 400, 300), drawPicture(File(temp, "in/b.jpg"), 400, 300, "jpg"))
        // Typed values arrive as text; the plan turns them into a 200x150 size and a 150 DPI for
        // both sources.
        val result = harness.run(ModifyResolutionImageFeatureDefinition, sources) {
            textValues["targetWidth"] = "200"
            textValues["targetHeight"] = "150"
            textValues["targetDpi"] = "150"
        }

        result.savedFiles.forEach { file ->
            assertEquals(200 to 150, file.readPicture().let { it.width to it.height })
            assertEquals(150.0, file.dpi(), 0.5, file.name)
        }
    }

    @Test
    fun `modify pixel centre-crops another aspect ratio before scaling`() = WorkbenchExportHarness().use { harness ->
        val source = drawPicture(File(temp, "in/a.png"), 400, 300)
        // A 100x100 target on a 4:3 source means a square crop first, taking x 50 to 349 of the
        // 400x300 picture.
        val square = harness.run(ModifyPixelImageFeatureDefinition, listOf(source)) {
            textValues["targetWidth"] = "100"
            textValues["targetHeight"] = "100"
        }.savedFiles.single()

        assertEquals(100 to 100, square.readPicture().let { it.width to it.height })
        // The middle 300x300 of the source: red on the left, blue on the right.
        assertEquals(0xFF0000, rgb(square, 5, 50))
        assertEquals(0x0000FF, rgb(square, 95, 50))
    }

    @Test
    fun `change filename gives every source the new name and keeps its format`() = WorkbenchExportHarness().use { harness ->
        val sources = listOf(
            drawPicture(File(temp, "in/a.png")),
            drawPicture(File(temp, "in/b.jpg"), format = "jpg"),
            drawPicture(File(temp, "in/c.png")),
        )
        val result = harness.run(ChangeFilenameImageFeatureDefinition, sources) {
            // With individual = false the name set through the first source applies to all three.
            changeFilenameSettings.updateName(sources[0], individual = false, name = "照片")
        }

        // The JPEG keeps the bare name because its extension differs, while the second PNG clashes
        // with the first and gets _1.
        assertEquals(listOf("照片.png", "照片.jpg", "照片_1.png"), result.savedFiles.map { it.name })
        // Renaming copies the PNG byte for byte.
        assertEquals(sources[0].readBytes().toList(), result.savedFiles[0].readBytes().toList())
    }

    @Test
    fun `compression shrinks a JPEG to the size its estimate shows`() = WorkbenchExportHarness().use { harness ->
        val source = drawPicture(File(temp, "in/a.jpg"), 400, 300, "jpg")
        // One settings lambda serves both the run and the rebuilt plan used for the estimate, so
        // both see the same values.
        val settings: PresetImageFeatureSession.() -> Unit = {
            sliderValues["compressionQuality"] = 40f
            sliderValues["sizeCompressionRatio"] = 50f
        }
        val compressed = harness.run(CompressionImageFeatureDefinition, listOf(source), settings).savedFiles.single()

        // A size ratio of 50 halves each side of the 400x300 source.
        assertEquals(200 to 150, compressed.readPicture().let { it.width to it.height })
        assertTrue(compressed.length() < source.length())
        val plan = plans(CompressionImageFeatureDefinition, listOf(source), settings).planFor(source)
        val parameters = assertIs<ImageWorkbenchProcessPlan.CropThenImageEnginePlan>(plan).parameters
        // The estimate from the plan's parameters must equal the saved file's length exactly.
        assertEquals(compressed.length(), runBlocking { harness.service.estimateCompressionSize(source, parameters) })
    }

    @Test
    fun `format convert reads WebP and writes it through the native engine's stand-in`() {
        // The engine the program builds when TXGJ_IMAGE_NATIVE_CLI names the stand-in's launcher.
        val naming = ImageOutputNamingPolicy()
        // A relative path, resolved against the directory the tests run in.
        val bridge = NativeImageCliBridge(Path.of("target/image-native/txgj-image-native-cli"))
        // The same naming policy object is given to the bridge engine and to the Kotlin engine
        // passed into it.
        WorkbenchExportHarness(imageEngine = NativeImageEngine(bridge, KotlinImageEngine(naming), naming)).use { harness ->
            val webp = drawPicture(File(temp, "in/a.webp"), 400, 300, "webp")
            val png = harness.run(FormatConvertImageFeatureDefinition, listOf(webp)) { selectedValues["selectedTargetFormat"] = "PNG" }.savedFiles.single()
            // The PNG from the first run is the source of the second, so this is a full WebP round
            // trip.
            val backToWebp = harness.run(FormatConvertImageFeatureDefinition, listOf(png)) { selectedValues["selectedTargetFormat"] = "WEBP" }.savedFiles.single()

            assertEquals(listOf("png", "webp"), listOf(png.extension, backToWebp.extension))
            listOf(png, backToWebp).forEach { file -> assertEquals(400 to 300, file.readPicture().let { it.width to it.height }) }
            // near instead of exact equality, since the WebP output is not held to exact colours;
            // x=50 lies in the red half and x=350 in the blue.
            assertTrue(rgb(backToWebp, 50, 150).near(0xFF0000) && rgb(backToWebp, 350, 150).near(0x0000FF))

            // A WebP is no JPEG/PNG, so 改DPI goes to the engine, which keeps the DPI in an EXIF chunk.
            val dpi = harness.run(ChangeDpiImageFeatureDefinition, listOf(webp)) { textValues["targetDpi"] = "123" }.savedFiles.single()
            // Both DPI values read back as exactly 123.
            assertEquals(123.0 to 123.0, dpi.readEmbeddedDpiValues())
            assertEquals(400 to 300, dpi.readPicture().let { it.width to it.height })
        }
    }

    @Test
    fun `photo sheet lays the photo out on paper at the print DPI`() = WorkbenchExportHarness().use { harness ->
        val source = drawPicture(File(temp, "in/a.png"), 300, 400)
        val sheet = harness.run(PhotoSheetImageFeatureDefinition, listOf(source)).savedFiles.single()

        // 一寸 photos on 五寸 paper (127 x 88.9 mm) at 300 DPI: white paper, red and blue photos.
        val image = sheet.readPicture()
        // 127 mm and 88.9 mm are 5 and 3.5 inches, so at 300 DPI the sheet is 1500 by 1050 pixels.
        assertEquals(1500 to 1050, image.width to image.height)
        assertEquals(300.0, sheet.dpi(), 0.5)
        // Every tenth pixel in both directions, 150 by 105 samples, is searched for the paper and
        // both photo colours.
        val samples = (0 until image.height step 10).flatMap { y -> (0 until image.width step 10).map { x -> image.getRGB(x, y) and 0xFFFFFF } }
        listOf(0xFFFFFF, 0xFF0000, 0x0000FF).forEach { colour ->
            assertTrue(samples.any { it.near(colour) }, "%06X".format(colour))
        }
    }

    @Test
    fun `circle image keeps the circle and makes the corners transparent`() = WorkbenchExportHarness().use { harness ->
        val source = drawPicture(File(temp, "in/a.jpg"), 400, 300, "jpg")
        val circle = harness.run(CircleImageFeatureDefinition, listOf(source)).savedFiles.single()

        val image = circle.readPicture()
        assertEquals("png", circle.extension)
        assertEquals(image.width, image.height)
        // getRGB's top byte is alpha: 0 at the corner (1,1), 0xFF at the centre, which is why the
        // output must be a PNG.
        assertEquals(0, image.getRGB(1, 1) ushr 24)
        assertEquals(0xFF, image.getRGB(image.width / 2, image.height / 2) ushr 24)
    }

    @Test
    fun `collage puts every source on one picture`() = WorkbenchExportHarness().use { harness ->
        val sources = listOf(drawPicture(File(temp, "in/a.png"), 400, 300), drawPicture(File(temp, "in/b.png"), 400, 300))
        val result = harness.run(ImageCollageFeatureDefinition, sources)

        val collage = result.savedFiles.single()
        assertEquals(1200 to 1200, collage.readPicture().let { it.width to it.height })
        // Both sources map to the single collage file, in input order.
        assertEquals(sources, result.processedFiles.map { it.sourceFile })
        assertTrue(result.processedFiles.all { it.outputFile == collage })
    }
}
