/*
 * Runs the workbench execution service through WorkbenchExportHarness on local plans and checks
 * what ends up on disk: output names and pixels, how a batch splits into processed and failed
 * sources, a GIF that several sources share, how DPI carries over, and a plan the service cannot
 * run. Each test builds a request with localRequest, calls process once or twice against one
 * output folder, and reads the files back with readPicture or the DPI reader. Sources come from
 * drawPicture, so every pixel check relies on its left half being red and its right half blue.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.components.readEmbeddedDpiValues
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ImageWorkbenchExecutionServiceTest {
    /**
     * JUnit injects a fresh temporary folder before each test; sources go under in/ and outputs
     * under out/ inside it.
     */
    @TempDir
    lateinit var temp: File

    /**
     * Wraps an engine operation and its string parameters in a crop-then-engine plan, e.g. width
     * to 20 and height to 15 become the map {width=20, height=15}.
     */
    private fun engine(operation: ImageFeatureOperation, vararg parameters: Pair<String, String>) =
        ImageWorkbenchProcessPlan.CropThenImageEnginePlan(operation, mapOf(*parameters))

    @Test
    fun `local tools write their images into the output folder`() = runBlocking {
        // The harness owns a database and gateways, so use closes them even when an assertion
        // throws.
        WorkbenchExportHarness().use { harness ->
            val source = drawPicture(File(temp, "in/photo.png"))
            val output = File(temp, "out")

            val resized = harness.service.process(
                localRequest(AppFeature.CHANGE_SIZE, listOf(source), output, engine(ImageFeatureOperation.ChangeSize, "width" to "20", "height" to "15")),
            )
            assertEquals(emptyList(), resized.failedFiles)
            val resizedFile = resized.savedFiles.single()
            // The name is the source's base name plus the tool's suffix, with the source's
            // extension kept.
            assertEquals("photo_txgj_change_size.png", resizedFile.name)
            val resizedImage = resizedFile.readPicture()
            assertEquals(20 to 15, resizedImage.width to resizedImage.height)
            // Halving 40x30 to 20x15 leaves the red half at x 0 to 9, so x=2 must still be pure
            // red; the mask drops the alpha byte getRGB returns.
            assertEquals(0xFF0000, resizedImage.getRGB(2, 7) and 0xFFFFFF)

            val converted = harness.service.process(
                localRequest(AppFeature.FORMAT_CONVERT, listOf(source), output, engine(ImageFeatureOperation.FormatConvert, "extension" to "jpg")),
            )
            val jpeg = converted.savedFiles.single()
            assertEquals("jpg", jpeg.extension)
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the bytes were re-encoded, not just
            // renamed.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.readBytes().take(2))
            // drawPicture's default width is 40, and conversion keeps the size.
            assertEquals(40, jpeg.readPicture().width)
            // The processed file list pairs each output with its source.
            assertEquals(source, converted.processedFiles.single().sourceFile)
            assertEquals(jpeg, converted.processedFiles.single().outputFile)
        }
    }

    @Test
    fun `a batch keeps source order, fails a broken source alone and leaves no working folder`() = runBlocking {
        WorkbenchExportHarness().use { harness ->
            val first = drawPicture(File(temp, "in/a.png"))
            // Text that no image reader accepts, placed between two good sources.
            val broken = File(temp, "in/b.png").apply { writeText("not a picture") }
            val last = drawPicture(File(temp, "in/c.png"), width = 60)
            val output = File(temp, "out")

            val result = harness.service.process(
                localRequest(AppFeature.CHANGE_SIZE, listOf(first, broken, last), output, engine(ImageFeatureOperation.ChangeSize, "width" to "10", "height" to "10")),
            )

            // Processed entries follow input order, with the broken source left out.
            assertEquals(listOf(first, last), result.processedFiles.map { it.sourceFile })
            assertEquals(broken, result.failedFiles.single().sourceFile)
            assertTrue(result.failedFiles.single().reason.isNotBlank())
            // The folder holds exactly the saved files, so no working folder is left behind;
            // list() gives null for a missing folder, which the !! turns into a failure.
            assertEquals(result.savedFiles.map { it.name }.sorted(), output.list()!!.sorted())
        }
    }

    @Test
    fun `a GIF made from several sources is one output shared by all of them`() = runBlocking {
        WorkbenchExportHarness().use { harness ->
            val sources = listOf(drawPicture(File(temp, "in/1.png")), drawPicture(File(temp, "in/2.png"), width = 30))
            val result = harness.service.process(
                localRequest(AppFeature.GIF_MAKER, sources, File(temp, "out"), engine(ImageFeatureOperation.GifMaker)),
            )

            val gif = result.savedFiles.single()
            assertEquals("gif", gif.extension)
            // Every GIF file begins with the four bytes GIF8.
            assertEquals("GIF8", gif.readBytes().take(4).map { it.toInt().toChar() }.joinToString(""))
            assertEquals(sources, result.processedFiles.map { it.sourceFile })
            // Each source's processed entry points at the same GIF.
            assertTrue(result.processedFiles.all { it.outputFile == gif })
        }
    }

    @Test
    fun `an output keeps a DPI the tool wrote and otherwise takes the source's`() = runBlocking {
        WorkbenchExportHarness().use { harness ->
            val source = drawPicture(File(temp, "in/photo.png"), dpi = 150.0)
            val output = File(temp, "out")

            val resized = harness.service.process(
                localRequest(AppFeature.CHANGE_SIZE, listOf(source), output, engine(ImageFeatureOperation.ChangeSize, "width" to "20", "height" to "15")),
            )
            // The resize writes no DPI of its own, so the output takes the source's 150; the 0.5
            // tolerance absorbs rounding in how DPI is stored.
            assertEquals(150.0, resized.savedFiles.single().readEmbeddedDpiValues()?.first!!, 0.5)

            val rewritten = harness.service.process(
                localRequest(AppFeature.CHANGE_DPI, listOf(source), output, engine(ImageFeatureOperation.ChangeDpi, "dpi" to "300")),
            )
            // Here the tool sets the DPI, and its 300 replaces the source's 150.
            assertEquals(300.0, rewritten.savedFiles.single().readEmbeddedDpiValues()?.first!!, 0.5)
        }
    }

    @Test
    fun `an unsupported plan fails every source without touching the output folder`() = runBlocking {
        WorkbenchExportHarness().use { harness ->
            val sources = listOf(drawPicture(File(temp, "in/a.png")), drawPicture(File(temp, "in/b.png")))
            val output = File(temp, "out")
            // The UnsupportedPlan carries its own reason, which the service reports for each
            // source.
            val result = harness.service.process(
                localRequest(AppFeature.CHANGE_SIZE, sources, output, ImageWorkbenchProcessPlan.UnsupportedPlan("暂不支持")),
            )

            assertEquals(sources, result.failedFiles.map { it.sourceFile })
            assertTrue(result.failedFiles.all { it.reason == "暂不支持" })
            assertTrue(result.savedFiles.isEmpty())
            // Nothing runs, so the output folder is never created.
            assertFalse(output.exists())
        }
    }
}
