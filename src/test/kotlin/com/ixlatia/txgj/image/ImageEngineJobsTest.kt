/*
 * Runs each image job id once through the engine that runJob builds and checks the files the job
 * leaves behind. The sources are small two-colour images drawn into a per-test temporary folder.
 * The checks cover names, formats, pixel sizes, sampled colours, metadata, page counts and frame
 * counts. Every successful result passes through requireOutput, which insists on the Kotlin
 * fallback engine, so these tests describe the fallback path. Outputs go to an out subfolder that
 * the tests never create themselves.
 */
package com.ixlatia.txgj.image

import java.awt.Color
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.io.TempDir

/** One test per engine job, run through NativeImageEngine as AppContainer builds it (no native runtime here). */
class ImageEngineJobsTest {
    @TempDir
    lateinit var dir: Path

    private val out: Path get() = dir.resolve("out")

    /**
     * Fails with the job's own error message when the job did not succeed, and also when another
     * engine handled it, so a silent switch of engine is caught; the non-null assertion then
     * relies on a successful result carrying its output path.
     */
    private fun ImageResult.requireOutput(): Path {
        assertTrue(success, "job failed: $errorMessage")
        assertEquals(ImageEngineKind.KotlinFallback, engine)
        return outputFile!!
    }

    @Test
    fun `change size resizes every source and writes it in its own format`() {
        val first = dir.drawImage("a.png", 200, 100)
        val second = dir.drawImage("b.jpg", 50, 80)
        // Both sources get exactly 64 x 48 even though neither is 4:3, so the aspect ratio is not
        // kept, and one result comes back per source in source order.
        val results = runJob("change_size", listOf(first, second), out, mapOf("width" to "64", "height" to "48"))
        assertEquals(2, results.size)
        val outputs = results.map { it.requireOutput() }
        // Each output keeps its own source's extension rather than a shared one.
        assertEquals(listOf("png", "jpg"), outputs.map { it.extension })
        outputs.forEach { output ->
            val image = output.readImage()
            assertEquals(64 to 48, image.width to image.height)
        }
    }

    @Test
    fun `image crop cuts the explicit rectangle or a centred ratio`() {
        val source = dir.drawImage("c.png", 200, 100)
        // The rectangle spans x 120 to 169 and y 10 to 49 of the 200 x 100 source, so sample (25,
        // 20) of the crop maps back to source pixel (145, 30).
        val explicit = runJob(
            "image_crop", listOf(source), out,
            mapOf("cropLeft" to "120", "cropTop" to "10", "cropWidth" to "50", "cropHeight" to "40"),
        ).single().requireOutput().readImage()
        assertEquals(50 to 40, explicit.width to explicit.height)
        // The rectangle lies in the right (blue) half.
        assertTrue(explicit.getRGB(25, 20).channelsNear(Color(40, 40, 200)))

        // A 1:1 ratio on a 200 x 100 image gives the largest centred square, which the 100 px
        // height limits.
        val centred = runJob("image_crop", listOf(source), out, mapOf("ratioWidth" to "1", "ratioHeight" to "1"))
            .single().requireOutput().readImage()
        assertEquals(100 to 100, centred.width to centred.height)
    }

    @Test
    fun `compression scales by the size ratio and names the output compressed`() {
        val source = dir.drawImage("photo.jpg", 400, 300)
        // Half of 400 x 300 gives 200 x 150, and the name is the source base plus _compressed with
        // the extension kept.
        val output = runJob("compression", listOf(source), out, mapOf("quality" to "0.5", "sizeRatio" to "0.5"))
            .single().requireOutput()
        assertEquals("photo_compressed.jpg", output.name)
        val image = output.readImage()
        assertEquals(200 to 150, image.width to image.height)
    }

    @Test
    fun `format convert flattens transparency onto the background colour`() {
        // The left half is fully transparent black and the right half opaque green, written as an
        // ARGB PNG.
        val source = dir.drawImage("t.png", 40, 20, left = Color(0, 0, 0, 0), right = Color(0, 200, 0), alpha = true)
        val output = runJob("format_convert", listOf(source), out, mapOf("format" to "jpg", "backgroundColor" to "#FF0000"))
            .single().requireOutput()
        assertEquals("jpg", output.extension)
        val image = output.readImage()
        // x 5 lies in the formerly transparent half, which must now show the red background; the
        // tolerance of 20 absorbs JPEG loss.
        assertTrue(image.getRGB(5, 10).channelsNear(Color.RED, 20))
        assertTrue(image.getRGB(35, 10).channelsNear(Color(0, 200, 0), 20))
    }

    @Test
    fun `format convert writes a transparent png as bmp`() {
        val source = dir.drawImage("t.png", 40, 20, left = Color(0, 0, 0, 0), right = Color(0, 200, 0), alpha = true)
        // No background colour is given here, and only the opaque half is checked, with the
        // default tolerance.
        val output = runJob("format_convert", listOf(source), out, mapOf("format" to "bmp"))
            .single().requireOutput()
        assertEquals("bmp", output.extension)
        assertTrue(output.readImage().getRGB(35, 10).channelsNear(Color(0, 200, 0)))
    }

    @Test
    fun `change dpi rewrites jpg and png metadata without touching the pixels`() {
        val jpg = dir.drawImage("d.jpg", 30, 20)
        val png = dir.drawImage("d.png", 30, 20)
        // readDpi turns the stored millimetres per pixel back into dots per inch, so 240 must
        // survive that round trip for both formats.
        val outputs = runJob("change_dpi", listOf(jpg, png), out, mapOf("dpi" to "240")).map { it.requireOutput() }
        assertEquals(listOf(240, 240), outputs.map { it.readDpi() })
        outputs.zip(listOf(jpg, png)).forEach { (output, source) ->
            val before = source.readImage()
            val after = output.readImage()
            // Exact equality rather than channelsNear is required even for the JPEG, so a lossy
            // re-encode of its pixels would be likely to fail this check.
            assertTrue((0 until 30).all { x -> before.getRGB(x, 10) == after.getRGB(x, 10) })
        }
    }

    @Test
    fun `change filename copies the source under the normalised target name`() {
        val source = dir.drawImage("old.jpg", 10, 10)
        // The requested .png extension is replaced by the source's .jpg, and the bytes match
        // exactly, so renaming never converts the format.
        val output = runJob("change_filename", listOf(source), out, mapOf("targetFileName" to "新名字.png"))
            .single().requireOutput()
        assertEquals("新名字.jpg", output.name)
        assertTrue(Files.readAllBytes(source).contentEquals(Files.readAllBytes(output)))
    }

    @Test
    fun `exif info writes a text report with the image size`() {
        val source = dir.drawImage("e.png", 12, 34)
        val report = runJob("exif_info", listOf(source), out).single().requireOutput()
        assertEquals("txt", report.extension)
        val text = report.readText()
        // The report labels width and height in Chinese, with values from the drawn 12 x 34 image;
        // the whole text is the failure message.
        assertTrue("宽度: 12" in text && "高度: 34" in text, text)
    }

    @Test
    fun `photo sheet lays copies of the photo on white paper at the requested dpi`() {
        val source = dir.drawImage("p.png", 200, 200)
        // No parameters are passed, so the paper size and the 300 dpi come from the job's
        // defaults, and the name is fixed rather than taken from the source.
        val output = runJob("photo_sheet", listOf(source), out).single().requireOutput()
        assertEquals("photo_sheet.jpg", output.name)
        val sheet = output.readImage()
        // 五寸 paper (127 x 88.9 mm) at 300 dpi.
        assertEquals(1500 to 1050, sheet.width to sheet.height)
        // Corner pixel (3, 3) lies outside every tile, so it must show the paper.
        assertTrue(sheet.getRGB(3, 3).channelsNear(Color.WHITE))
        // First tile starts near (107, 94) and shows the red half of the centre-cropped photo.
        assertTrue(sheet.getRGB(127, 294).channelsNear(Color(200, 40, 40), 20))
    }

    @Test
    fun `circle image keeps a transparent outside in png`() {
        val source = dir.drawImage("r.jpg", 80, 60)
        // The 80 x 60 JPEG becomes a 60 x 60 image, its shorter side as the diameter, and it must
        // come out with an alpha channel.
        val image = runJob("circle_image", listOf(source), out).single().requireOutput().readImage()
        assertEquals(60 to 60, image.width to image.height)
        // ushr 24 keeps only the alpha byte: 0 at the corner outside the circle and 0xFF at the
        // centre (30, 30).
        assertEquals(0, image.getRGB(0, 0) ushr 24)
        assertEquals(0xFF, image.getRGB(30, 30) ushr 24)
    }

    @Test
    fun `image filter applies a custom brightness`() {
        val gray = Color(100, 100, 100)
        val source = dir.drawImage("f.png", 20, 20, left = gray, right = gray)
        // The 20 x 20 source is uniformly grey (100, 100, 100), so any sampled pixel shows the
        // shift.
        val output = runJob("image_filter", listOf(source), out, mapOf("filter" to "custom", "brightness" to "1.0"))
            .single().requireOutput()
        // The output name is the base plus _filter, and the format stays PNG.
        assertEquals("f_filter.png", output.name)
        // brightness 1.0 scales to +0.35 × 255 ≈ +89.
        assertTrue(output.readImage().getRGB(10, 10).channelsNear(Color(189, 189, 189), 2))
    }

    @Test
    fun `image watermark draws the text onto the picture`() {
        val source = dir.drawImage("w.png", 300, 200, left = Color.BLACK, right = Color.BLACK)
        val output = runJob("image_watermark", listOf(source), out, mapOf("watermarkText" to "TXGJ"))
            .single().requireOutput()
        assertEquals("w_watermark.png", output.name)
        val image = output.readImage()
        // Every second pixel is sampled in both directions, 150 x 100 = 15,000 points on the black
        // image, and any non-black RGB counts as drawn; more than 50 such points shows the text
        // landed.
        val changed = (0 until 300 step 2).sumOf { x -> (0 until 200 step 2).count { y -> image.getRGB(x, y) and 0xFFFFFF != 0 } }
        assertTrue(changed > 50, "watermark pixels: $changed")
    }

    @Test
    fun `text extract renders the text into a 1200 px wide image`() {
        val source = dir.drawImage("s.png", 10, 10)
        // The two-line text comes in as a parameter, and the output is a JPEG named after the
        // source; only its 1200 px width is checked, not its height.
        val output = runJob("text_extract", listOf(source), out, mapOf("text" to "第一行\n第二行"))
            .single().requireOutput()
        assertEquals("s_text_extract.jpg", output.name)
        assertEquals(1200, output.readImage().width)
    }

    @Test
    fun `image collage combines all sources into one template picture`() {
        val sources = listOf(dir.drawImage("1.png", 100, 100), dir.drawImage("2.jpg", 120, 80))
        // Two differently sized sources give a single result, not one per source, on a 1200 x 1200
        // canvas.
        val results = runJob("image_collage", sources, out)
        val image = results.single().requireOutput().readImage()
        assertEquals(1200 to 1200, image.width to image.height)
    }

    @Test
    fun `gif maker writes one frame per source`() {
        val sources = listOf(dir.drawImage("g1.png", 60, 40), dir.drawImage("g2.jpg", 40, 60))
        // Frames are fitted to the requested 240 x 160 box, but only the first frame's width is
        // read back.
        val output = runJob("gif_maker", sources, out, mapOf("outputWidth" to "240", "outputHeight" to "160"))
            .single().requireOutput()
        assertEquals("gif", output.extension)
        ImageIO.createImageInputStream(output.toFile()).use { input ->
            val reader = ImageIO.getImageReaders(input).next()
            reader.input = input
            // getNumImages(true) lets the reader scan the whole stream, which a GIF needs before
            // its frames can be counted.
            assertEquals(2, reader.getNumImages(true))
            assertEquals(240, reader.getWidth(0))
            reader.dispose()
        }
    }

    @Test
    fun `image to pdf puts each image on its own page`() {
        val sources = listOf(dir.drawImage("p1.png", 60, 40), dir.drawImage("p2.jpg", 40, 60))
        val output = runJob("image_to_pdf", sources, out).single().requireOutput()
        assertEquals("pdf", output.extension)
        Loader.loadPDF(output.toFile()).use { document ->
            assertEquals(2, document.numberOfPages)
            // 595 points is the width of an A4 page, checked within 1 point.
            assertEquals(595f, document.getPage(0).mediaBox.width, 1f)
        }
    }

    @Test
    fun `pdf to image exports every page as its own image`() {
        val pdf = dir.resolve("doc.pdf")
        PDDocument().use { document ->
            repeat(2) { document.addPage(PDPage()) }
            document.save(pdf.toFile())
        }
        val results = runJob("pdf_to_image", listOf(pdf), out, mapOf("pdfLongEdgePx" to "800"))
        // Pages are numbered from 1 with three digits, and with no format given they are written
        // as JPEG.
        assertEquals(listOf("doc_p001.jpg", "doc_p002.jpg"), results.map { it.requireOutput().name })
        val page = results.first().outputFile!!.readImage()
        // The 792-point long edge is scaled to 800 px, and the range allows one pixel of rounding.
        assertTrue(maxOf(page.width, page.height) in 799..800)
    }

    @Test
    fun `image print renders the page to pdf with a preview`() {
        val source = dir.drawImage("print.png", 60, 40)
        val result = runJob("image_print", listOf(source), out)
        val output = result.single().requireOutput()
        assertEquals("pdf", output.extension)
        Loader.loadPDF(output.toFile()).use { document -> assertEquals(1, document.numberOfPages) }
        // The print job returns a preview image alongside the PDF.
        val preview = result.single().previewFile!!
        assertTrue(Files.exists(preview) && preview.extension == "jpg")
        // Exactly two entries, the PDF and its JPEG preview, so the job leaves nothing else in
        // out.
        assertEquals(2, out.listDirectoryEntries().size)
    }
}
