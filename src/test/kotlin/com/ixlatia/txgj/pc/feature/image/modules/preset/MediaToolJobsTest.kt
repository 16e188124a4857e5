/*
 * Runs tools end to end and inspects the saved files' pixels, sizes, formats or page counts. Each
 * test sets a definition's session and builds per-source plans. A WorkbenchExportHarness service
 * then runs them into a temp output folder. process mirrors the coordinator: context, session,
 * edits, per-source configuration, then one request. That request carries the first source's plan,
 * while planForSource and cropFrameSpecForSource defer to the configuration; any failed file fails
 * the test. The assertions treat the drawn fixtures as red on the left and blue on the right.
 * Print, the colour picker and image info are tested by calling their functions directly.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.pc.feature.image.modules.crop.CropImageFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.CropAspectOption
import com.ixlatia.txgj.pc.feature.image.workbench.CropOutlineOption
import com.ixlatia.txgj.pc.feature.image.workbench.CropParameterScope
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessResult
import com.ixlatia.txgj.pc.feature.image.workbench.buildPerSourceProcessingConfiguration
import com.ixlatia.txgj.pc.feature.image.workbench.components.loadWorkbenchImageInfo
import com.ixlatia.txgj.pc.feature.image.workbench.components.writeWorkbenchImageInfoExport
import com.ixlatia.txgj.pc.feature.image.workbench.export.WorkbenchExportHarness
import com.ixlatia.txgj.pc.feature.image.workbench.export.drawPicture
import com.ixlatia.txgj.pc.feature.image.workbench.export.readPicture
import androidx.compose.ui.geometry.Offset
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.junit.jupiter.api.io.TempDir

/**
 * The filter, watermark, GIF, PDF, text-extract and crop tools, each from its definition's settings
 * through the plan the workbench builds per source to ImageWorkbenchExecutionService on the
 * program's image engine; and print, the colour picker and image info, which work on the picture
 * themselves.
 */
class MediaToolJobsTest {
    /**
     * JUnit supplies a fresh folder per test; inputs are drawn under in/ and results written under
     * out/.
     */
    @TempDir
    lateinit var temp: File

    /**
     * Computed on each access because temp is only injected after the test instance is
     * constructed.
     */
    private val output get() = File(temp, "out")

    /** Builds the request the processing coordinator builds, and runs it. */
    private fun process(
        definition: ImageWorkbenchFeatureDefinition,
        sources: List<File>,
        size: IntSize = IntSize(40, 30),
        cropSession: ImageWorkbenchCropSession = ImageWorkbenchCropSession(sources),
        edit: PresetImageFeatureSession.() -> Unit = {},
    ): ImageWorkbenchProcessResult = runBlocking {
        val context = workbenchContext(definition.key, sources, selectedSize = size)
        // Typed as the general session so tools without a preset session, such as crop here, still
        // run; edits apply only when the cast succeeds.
        val state: ImageFeatureSession = definition.session(context)
        (state as? PresetImageFeatureSession)?.edit()
        // Built after the edits so the per-source plans see them.
        val perSource = buildPerSourceProcessingConfiguration(sources, state, context, definition)
        WorkbenchExportHarness().use { harness ->
            harness.service.process(
                ImageWorkbenchProcessRequest(
                    feature = definition.key,
                    sourceFiles = sources,
                    cropSession = cropSession,
                    outputDirectory = output,
                    outputNamePrefix = "",
                    outputNameSuffix = "",
                    plan = perSource.planFor(sources.first()),
                    cropEnabled = cropSession.cropEnabled || definition.presentation.processing.forceCropEnabled,
                    planForSource = perSource::planFor,
                    cropFrameSpecForSource = perSource::cropFrameSpecFor,
                ),
            )
        }.also { assertEquals(emptyList(), it.failedFiles) }
    }

    private fun picture(name: String, width: Int = 40, height: Int = 30) = drawPicture(File(temp, "in/$name"), width, height)

    /**
     * Masks off the alpha byte so colours compare as plain 0xRRGGBB.
     */
    private fun rgb(file: File, x: Int, y: Int) = file.readPicture().getRGB(x, y) and 0xFFFFFF

    @Test
    fun `a filter preset recolours every picture and keeps its size`() {
        // The second source is wider; only the first result is checked, at its own 40×30.
        val sources = listOf(picture("a.png"), picture("b.png", width = 60))
        val result = process(ImageFilterFeatureDefinition, sources) {
            selectedValues["selectedFilterId"] = "vintage_film"
        }
        // processedFiles follows the order of the sources.
        assertEquals(sources, result.processedFiles.map { it.sourceFile })
        val film = result.savedFiles.first()
        assertEquals("png", film.extension)
        assertEquals(40 to 30, film.readPicture().let { it.width to it.height })
        // Film tones the pure red and blue halves towards sepia: neither keeps its pure colour.
        val red = rgb(film, 5, 15)
        val blue = rgb(film, 35, 15)
        assertTrue(red != 0xFF0000 && blue != 0x0000FF, "${red.toString(16)} ${blue.toString(16)}")
        // Warm here means the red channel is higher than the blue one in what was the pure blue
        // half.
        assertTrue((blue shr 16) > (blue and 0xFF), "the blue half turns warm: ${blue.toString(16)}")
    }

    @Test
    fun `a filter takes a WebP source with no native engine`() {
        // The extra argument writes the fixture as WebP; the filtered result is saved as jpg at
        // the same 40×30.
        val source = drawPicture(File(temp, "in/a.webp"), 40, 30, "webp")
        val filtered = process(ImageFilterFeatureDefinition, listOf(source)) {
            selectedValues["selectedFilterId"] = "vintage_film"
        }.savedFiles.single()
        assertEquals("jpg", filtered.extension)
        assertEquals(40 to 30, filtered.readPicture().let { it.width to it.height })
    }

    @Test
    fun `a text watermark is drawn at the chosen corner only`() {
        val source = picture("photo.png", width = 400, height = 300)
        val result = process(ImageWatermarkFeatureDefinition, listOf(source), IntSize(400, 300)) {
            textValues["text"] = "样张"
            selectImageWatermarkPosition("bottom_end")
        }
        val marked = result.savedFiles.single()
        val image = marked.readPicture()
        // The white, slightly see-through text lands in the bottom-right corner of the blue half;
        // the top-left stays red.
        val whiteInCorner = (300 until 400).any { x -> (200 until 300).any { y -> (image.getRGB(x, y) shr 8 and 0xFF) > 180 } }
        assertTrue(whiteInCorner)
        assertEquals(0xFF0000, rgb(marked, 10, 10))
    }

    @Test
    fun `a GIF takes the canvas and frame settings of the tool`() {
        // The middle frame is narrower than the others, yet all three frames share one canvas.
        val sources = listOf(picture("1.png"), picture("2.png", width = 30), picture("3.png"))
        val gif = process(GifMakerFeatureDefinition, sources) {
            textValues["gifText"] = "HI"
            selectedValues["gifTextPosition"] = "bottom"
        }.savedFiles.single()
        // getNumImages(true) lets the reader scan the whole stream to count the frames.
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(gif).use { input ->
            reader.input = input
            assertEquals(3, reader.getNumImages(true))
            // The standard preset on the square aspect gives a 480 px square canvas.
            assertEquals(480 to 480, reader.getWidth(0) to reader.getHeight(0))
        }
        // The reader is disposed once the input stream is closed.
        reader.dispose()
    }

    @Test
    fun `images become one A4 PDF with a page each`() {
        // The second picture is portrait 30×60; the page count must be 2, and only the first
        // page's size is checked against A4.
        val pdf = process(ImageToPdfFeatureDefinition, listOf(picture("a.png"), picture("b.png", width = 30, height = 60)))
            .savedFiles.single()
        assertEquals("pdf", pdf.extension)
        Loader.loadPDF(pdf).use { document ->
            assertEquals(2, document.numberOfPages)
            val page = document.getPage(0).mediaBox
            assertEquals(PDRectangle.A4.width, page.width, 1f)
            assertEquals(PDRectangle.A4.height, page.height, 1f)
        }
    }

    @Test
    fun `every PDF page becomes an image on the long edge, and an encrypted PDF is refused`() {
        // writePdf pages are 800×600 points, each covered by a blue image.
        val pdf = writePdf(File(temp, "in/two.pdf"), pages = 2)
        val pages = process(PdfToImageFeatureDefinition, listOf(pdf)) {
            // What the inspector publishes once it has counted the pages.
            transientValues["pdfToImagePageCountStatus"] = "ready"
            // The fingerprint is computed from the same source list the plan is built for.
            transientValues["pdfToImagePageCountFingerprint"] = listOf(pdf).pdfToImageSourceFingerprint()
            // An 800 px long edge on an 800×600 page gives 800×600 images, named after the PDF
            // with a three-digit page number.
            textValues["pdfLongEdgePx"] = "800"
        }.savedFiles
        assertEquals(listOf("two_p001.jpg", "two_p002.jpg"), pages.map { it.name })
        assertEquals(800 to 600, pages.first().readPicture().let { it.width to it.height })
        // The page was drawn blue; JPEG keeps it close.
        assertTrue(rgb(pages.first(), 400, 300).let { (it and 0xFF) > 200 && (it shr 16) < 60 })

        val locked = writePdf(File(temp, "in/locked.pdf"), pages = 1, userPassword = "secret")
        val context = workbenchContext(PdfToImageFeatureDefinition.key, listOf(locked))
        val state = PdfToImageFeatureDefinition.presetSession(context)
        // Publishes the encrypted status the way the inspector would, so the plan is refused
        // without rendering.
        state.transientValues["pdfToImagePageCountStatus"] = "encrypted"
        state.transientValues["pdfToImagePageCountFingerprint"] = listOf(locked).pdfToImageSourceFingerprint()
        assertEquals(
            ImageWorkbenchProcessPlan.UnsupportedPlan("加密 PDF 暂不支持，请解除密码后重试"),
            PdfToImageFeatureDefinition.buildProcessPlan(state, context),
        )
    }

    @Test
    fun `printing opens the system print dialog, and without a display it reports so`() {
        val sources = listOf(picture("a.png"), picture("b.png"))
        val context = workbenchContext(ImagePrintFeatureDefinition.key, sources)
        val state = ImagePrintFeatureDefinition.presetSession(context)
        // The click returns true and, with printing unavailable in the test run, leaves an
        // ERROR-prefixed status instead of throwing.
        assertTrue(ImagePrintFeatureDefinition.onPrimaryActionClick(state, context))
        assertEquals("ERROR:当前设备不可用打印功能", state.transientValues["imagePrintStatus"])
    }

    @Test
    fun `the colour picker reads the pixel under the pointer and copies its HEX`() {
        val bitmap = picture("photo.png").loadImageColorPickerBitmap()
        // A 400x300 canvas shows the 40x30 picture ten times larger, edge to edge.
        val right = assertIs<ImageColorPickerPickedColor>(pickImageColorAt(Offset(355f, 150f), IntSize(400, 300), 1f, bitmap))
        // 355/10 and 150/10 give pixel 35,15, inside the blue half.
        assertEquals(35 to 15, right.x to right.y)
        val context = workbenchContext(ImageColorPickerFeatureDefinition.key, listOf(File(temp, "in/photo.png")))
        val state = ImageColorPickerFeatureDefinition.presetSession(context)
        state.updateImageColorPickerResult(right)
        assertEquals("#0000FF", state.imageColorPickerMainCopyText())
        // 5,5 maps to pixel 0,0, in the red half.
        assertEquals("#FF0000", pickImageColorAt(Offset(5f, 5f), IntSize(400, 300), 1f, bitmap)?.hexText())
        // Past the picture there is nothing to pick.
        assertNull(pickImageColorAt(Offset(5f, 5f), IntSize(800, 300), 1f, bitmap))
    }

    @Test
    fun `image info lists size and DPI, and exports as plain text`() {
        // Written with 150 DPI metadata so the info rows have a DPI to show.
        val source = drawPicture(File(temp, "in/photo.png"), dpi = 150.0)
        val info = source.loadWorkbenchImageInfo()
        // Writes the export into the temp folder and reads it back as text.
        val text = File(temp, "photo-图片信息.txt").also { writeWorkbenchImageInfoExport(info, source.name, it) }.readText()
        assertTrue(text.startsWith("图片信息：photo.png"), text)
        assertTrue("文件信息\n文件名：photo.png" in text, text)
        assertTrue("图片尺寸：40 × 30 px" in text, text)
        assertTrue(info.imageRows.any { it.label == "DPI" && "150" in it.value }, info.imageRows.toString())
    }

    @Test
    fun `extracted text is saved as a picture of the text for every source`() {
        val sources = listOf(picture("a.png"), picture("b.png"))
        val saved = process(TextExtractFeatureDefinition, sources) {
            // The edited text keeps its surrounding spaces and trailing newline; each source still
            // gets its own saved file.
            textValues["editedText"] = "  第一行\nsecond line \n"
        }.savedFiles
        assertEquals(listOf("jpg", "jpg"), saved.map { it.extension })
        // The text picture is 1200 px wide even though the source is only 40 px wide.
        assertEquals(1200, saved.first().readPicture().width)

        // A fresh session with no edited text blocks the plan with its message.
        val blank = workbenchContext(TextExtractFeatureDefinition.key, sources)
        assertEquals(
            ImageWorkbenchProcessPlan.UnsupportedPlan("暂无可保存文字"),
            TextExtractFeatureDefinition.buildProcessPlan(TextExtractFeatureDefinition.session(blank), blank),
        )
    }

    @Test
    fun `the crop shape and ratio apply to all pictures unless one is set on its own`() {
        val png = picture("a.png", width = 400, height = 300)
        val jpg = drawPicture(File(temp, "in/b.jpg"), width = 400, height = 300, format = "jpg")
        val crop = ImageWorkbenchCropSession(listOf(png, jpg))
        // Settings made before choosing a file and a scope apply to all pictures: a 1:1 oval.
        crop.applyAspect(CropAspectOption.FixedRatio(1f, "1:1"))
        crop.applyOutline(CropOutlineOption.Oval)
        crop.selectFile(jpg)
        // With CurrentImage scope, the following 2:1 rectangle applies to the JPEG alone.
        crop.selectParameterScope(CropParameterScope.CurrentImage)
        crop.applyAspect(CropAspectOption.FixedRatio(2f, "2:1"))
        crop.applyOutline(CropOutlineOption.Rect)

        val (circle, wide) = process(CropImageFeatureDefinition, listOf(png, jpg), IntSize(400, 300), crop).savedFiles
        // All pictures: a centred 1:1 oval, transparent outside, so PNG.
        assertEquals("png", circle.extension)
        val disc = circle.readPicture()
        // A 1:1 crop of 400×300 takes the full 300 height, so 300×300.
        assertEquals(300 to 300, disc.width to disc.height)
        // Alpha is 0 at the corner outside the oval and 255 at the centre.
        assertEquals(0, disc.getRGB(2, 2) ushr 24)
        assertEquals(0xFF, disc.getRGB(150, 150) ushr 24)
        // This picture alone: a 2:1 rectangle, kept as JPEG.
        assertEquals("jpg", wide.extension)
        // A 2:1 crop of 400×300 keeps the full width, so 400×200.
        assertEquals(400 to 200, wide.readPicture().let { it.width to it.height })
    }

    /**
     * Builds a PDF whose pages are 800×600 points and each show one blue image; with a user
     * password the document is encrypted with a 128-bit key before saving.
     */
    private fun writePdf(file: File, pages: Int, userPassword: String? = null): File {
        file.parentFile.mkdirs()
        PDDocument().use { document ->
            val blue = LosslessFactory.createFromImage(document, picture("page.png", width = 800, height = 600).readPicture().also { image ->
                val graphics = image.createGraphics()
                graphics.color = java.awt.Color.BLUE
                graphics.fillRect(0, 0, image.width, image.height)
                graphics.dispose()
            })
            repeat(pages) {
                val page = PDPage(PDRectangle(800f, 600f))
                document.addPage(page)
                PDPageContentStream(document, page).use { it.drawImage(blue, 0f, 0f, 800f, 600f) }
            }
            // protect must be called before save for the written file to be encrypted.
            userPassword?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
            document.save(file)
        }
        return file
    }
}
