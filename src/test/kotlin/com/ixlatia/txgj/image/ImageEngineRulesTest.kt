/*
 * Covers the shared rules behind the jobs rather than single outputs. These are: removal of
 * partial files on failure, output naming with collision suffixes, per-item failure inside a
 * batch, byte copies at full quality, and refusals that return a message without writing anything.
 * Jobs run through runJob, except one call that goes straight to KotlinImageEngine to see the
 * exception for an unknown job id. outputNames returns an empty list when the out folder was never
 * created, so "nothing written" holds whether or not the engine made the folder.
 */
package com.ixlatia.txgj.image

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** Rules and error paths the engine jobs rest on. */
class ImageEngineRulesTest {
    @TempDir
    lateinit var dir: Path

    private val out: Path get() = dir.resolve("out")

    /**
     * Writes plain text under an image or PDF name, so decoding fails while the file itself
     * exists.
     */
    private fun corrupt(name: String): Path = dir.resolve(name).also { it.writeBytes("not an image".toByteArray()) }

    private fun outputNames(): List<String> =
        if (out.exists()) out.listDirectoryEntries().map { it.name }.sorted() else emptyList()

    @Test
    fun `a failing write removes the partial output`() {
        // The GIF is opened and the first frame written before the second source fails to decode.
        val result = runJob("gif_maker", listOf(dir.drawImage("ok.png", 40, 40), corrupt("bad.png")), out).single()
        // gif_maker reports one result for the whole batch, here failed and with no output path.
        assertFalse(result.success)
        assertNull(result.outputFile)
        assertTrue(result.errorMessage!!.contains("无法读取图片"), result.errorMessage)
        assertEquals(emptyList(), outputNames())

        // A broken PDF leaves no page images behind either.
        val pdf = runJob("pdf_to_image", listOf(corrupt("broken.pdf")), out).single()
        assertFalse(pdf.success)
        assertEquals(emptyList(), outputNames())
    }

    @Test
    fun `output names are sanitised and never overwrite an existing file`() {
        val source = dir.drawImage("src.jpg", 10, 10)
        val names = List(2) {
            // Both runs write into the same out folder, so the second finds 照片.jpg taken and gets
            // the _1 suffix instead of overwriting it.
            runJob("change_filename", listOf(source), out, mapOf("targetFileName" to "照片")).single().outputFile!!.name
        }
        assertEquals(listOf("照片.jpg", "照片_1.jpg"), names)
        // Only the last path segment is kept, invalid characters become "_" and device names get a prefix.
        val renamed = runJob("change_filename", listOf(source, source), out, mapOf("targetFileName" to "a/b:c"))
        // Two sources in one batch collide with each other just as separate runs do, so the second
        // gets _1.
        assertEquals(listOf("b_c.jpg", "b_c_1.jpg"), renamed.map { it.outputFile!!.name })
        val reserved = runJob("change_filename", listOf(source), out, mapOf("targetFileName" to "CON"))
        assertEquals("_CON.jpg", reserved.single().outputFile!!.name)
        // A job with a fixed output name follows the same suffix rule across runs.
        val collages = List(2) {
            runJob("image_collage", listOf(source, source), out).single().outputFile!!.name
        }
        assertEquals(listOf("image_collage.jpg", "image_collage_1.jpg"), collages)
    }

    @Test
    fun `one bad file fails alone and the rest of the batch still runs`() {
        val results = runJob(
            "change_size",
            listOf(corrupt("broken.png"), dir.drawImage("fine.png", 30, 30)),
            out,
            mapOf("width" to "10", "height" to "10"),
        )
        // Results stay in source order, and the broken first item does not stop the second from
        // being resized.
        assertEquals(listOf(false, true), results.map { it.success })
        assertTrue(results[0].errorMessage!!.contains("无法读取图片"))
    }

    @Test
    fun `full quality compression copies the original bytes`() {
        val source = dir.drawImage("keep.jpg", 50, 40)
        val output = runJob("compression", listOf(source), out, mapOf("quality" to "1.0", "sizeRatio" to "1.0"))
            .single().outputFile!!
        // With quality and size ratio both at 1.0, the output is byte-identical to the source, so
        // a JPEG kept as JPEG is not re-encoded.
        assertTrue(Files.readAllBytes(source).contentEquals(Files.readAllBytes(output)))
    }

    @Test
    fun `full quality compression still converts a source of another format`() {
        val source = dir.drawImage("keep.bmp", 50, 40)
        // The same full-quality settings do not lead to a copy when the extension parameter asks
        // for another format.
        val output = runJob("compression", listOf(source), out, mapOf("quality" to "1.0", "sizeRatio" to "1.0", "extension" to "jpg"))
            .single().outputFile!!
        assertEquals("keep_compressed.jpg", output.name)
        // A JPEG file starts with the marker FF D8; a copied BMP starts with "BM".
        assertEquals(listOf(0xFF, 0xD8), Files.readAllBytes(output).take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun `unsupported requests fail with a message and write nothing`() {
        val source = dir.drawImage("x.png", 20, 20)
        val webp = runJob("format_convert", listOf(source), out, mapOf("format" to "webp")).single()
        assertFalse(webp.success)
        // WebP output is refused, and the message names the extension.
        assertTrue(webp.errorMessage!!.contains(".webp"), webp.errorMessage)

        val oneImageCollage = runJob("image_collage", listOf(source), out).single()
        assertEquals("至少选择 2 张图片", oneImageCollage.errorMessage)

        // 20 dpi lies below the 30 to 1200 range that photo sheets accept.
        val badDpi = runJob("photo_sheet", listOf(source), out, mapOf("photoSheetDpi" to "20")).single()
        assertEquals("请输入 30-1200 之间的有效 DPI", badDpi.errorMessage)

        // Text made only of whitespace counts as no text.
        val emptyText = runJob("text_extract", listOf(source), out, mapOf("text" to "  ")).single()
        assertEquals("暂无可保存文字", emptyText.errorMessage)

        val noWatermarkImage = runJob("image_watermark", listOf(source), out, mapOf("watermarkMode" to "image")).single()
        assertEquals("请选择水印图片", noWatermarkImage.errorMessage)

        // None of the five refused requests left a file, and out may not exist at all.
        assertEquals(emptyList(), outputNames())

        val unknown = assertFailsWith<IllegalStateException> {
            runBlocking {
                // Called on KotlinImageEngine directly, an unknown job id throws
                // IllegalStateException naming the id instead of returning a failed result.
                KotlinImageEngine().processBatch(ImageRequest("no_such_tool", listOf(source), out, emptyMap()))
            }
        }
        assertTrue(unknown.message!!.contains("no_such_tool"))
    }

    @Test
    fun `stitched collage places images side by side with the gap`() {
        val sources = listOf(dir.drawImage("s1.png", 120, 80), dir.drawImage("s2.png", 60, 80))
        val output = runJob(
            "image_collage",
            sources,
            out,
            mapOf("selectedMode" to "ImageStitch", "selectedStitchDirection" to "Horizontal", "gapValue" to "10"),
        ).single().outputFile!!
        val image = output.readImage()
        // For a horizontal stitch the width is 120 + 10 gap + 60 = 190, and the height stays at
        // the shared 80.
        assertEquals(190 to 80, image.width to image.height)
    }
}
