package com.ixlatia.txgj.editor

import com.ixlatia.txgj.editor.ui.editorCommand
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EditorSessionTest {
    private val directory = Files.createTempDirectory("editor-session").toFile()
    private val sessions = mutableListOf<EditorSession>()

    @AfterTest
    fun cleanUp() = runBlocking {
        sessions.forEach { it.dispose() }
        directory.deleteRecursively()
        Unit
    }

    private fun session(engine: EditorEngine = NativeEditorEngine.create()) = EditorSession(engine).also { sessions += it }

    private fun image(name: String, width: Int, height: Int, color: Color): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = color
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        return File(directory, name).also { ImageIO.write(image, "png", it) }
    }

    private fun EditorPreview.pixel(x: Int, y: Int): List<Int> =
        (0 until 4).map { rgba[(y * width + x) * 4 + it].toInt() and 0xff }

    private fun EditorSession.composite(): EditorPreview = requireNotNull(preview.value)

    /** Opens a red 4×4 image and places a blue 2×2 image over it; returns the blue layer's id. */
    private suspend fun EditorSession.openTwoLayers(): String {
        open(image("红色.png", 4, 4, Color.RED))
        beginPlacement()
        placeImage(image("蓝色.png", 2, 2, Color.BLUE))
        confirmPendingEdit(requireNotNull(snapshot.value.pendingEdit).token, null)
        return requireNotNull(snapshot.value.activeLayerId)
    }

    @Test
    fun `commands change the layers and the rendered composite`() = runBlocking {
        val session = session()
        assertTrue(session.availability.available)
        val blue = session.openTwoLayers()
        assertEquals(listOf("红色", "蓝色"), session.snapshot.value.layers.map { it.name }.takeLast(2))
        assertEquals(4, session.snapshot.value.width)
        // Placed images are centred: the blue square covers 1..2.
        assertEquals(listOf(0, 0, 255, 255), session.composite().pixel(1, 1))
        assertEquals(listOf(255, 0, 0, 255), session.composite().pixel(0, 0))

        session.execute(EditorCommands.moveLayer(blue, 0f, 0f))
        assertEquals(listOf(0, 0, 255, 255), session.composite().pixel(0, 0))
        assertEquals(listOf(255, 0, 0, 255), session.composite().pixel(2, 2))

        session.execute(EditorCommands.setOpacity(blue, 0.5f))
        val mixed = session.composite().pixel(0, 0)
        assertTrue(mixed[0] in 126..129 && mixed[2] in 126..129, "half-opaque blue over red: $mixed")

        session.execute(EditorCommands.setVisible(blue, false))
        assertEquals(listOf(255, 0, 0, 255), session.composite().pixel(0, 0))
        assertTrue(session.snapshot.value.dirty)

        session.execute(EditorCommand("undo"))
        assertTrue(session.snapshot.value.layers.first { it.id == blue }.visible)
        assertEquals(mixed, session.composite().pixel(0, 0))
    }

    @Test
    fun `saved PSD reopens with the same layers, locks and pixels`() = runBlocking {
        val session = session()
        val blue = session.openTwoLayers()
        session.execute(EditorCommands.setOpacity(blue, 0.5f))
        session.execute(editorCommand("set_locked", "layerId" to blue, "locked" to true))
        val psd = File(directory, "文档.psd")
        session.savePsd(psd)
        assertFalse(session.snapshot.value.dirty)
        assertEquals(psd, session.currentFile.value)
        // The saved file gets the permissions of any new file in that folder, not owner-only ones.
        val plain = File(directory, "plain").apply { writeBytes(byteArrayOf(1)) }
        assertEquals(Files.getPosixFilePermissions(plain.toPath()), Files.getPosixFilePermissions(psd.toPath()))

        val reopened = session()
        reopened.open(psd)
        val layers = reopened.snapshot.value.layers
        assertEquals(session.snapshot.value.layers.map { it.name }, layers.map { it.name })
        assertEquals(0.5f, layers.last().opacity, 0.01f)
        assertEquals(listOf(false, false, true), layers.map { it.locked })
        // Opacity is stored as a byte in the PSD, so channels may differ by one step.
        val saved = session.composite().rgba
        reopened.composite().rgba.forEachIndexed { index, value ->
            assertTrue(kotlin.math.abs((value.toInt() and 0xff) - (saved[index].toInt() and 0xff)) <= 1, "byte $index")
        }
        assertFalse(reopened.snapshot.value.dirty)
    }

    @Test
    fun `recovery copy is written as PSB and reopens unsaved`() = runBlocking {
        val session = session()
        session.openTwoLayers()
        val recovery = File(directory, "draft.psb")
        session.writeRecovery(recovery)
        assertEquals("8BPS", recovery.readBytes().copyOf(4).decodeToString())

        val restored = session()
        restored.openRecovery(recovery, allowWarnings = false)
        assertEquals(3, restored.snapshot.value.layers.size)
        assertTrue(restored.snapshot.value.dirty)
        assertNull(restored.currentFile.value)
    }

    @Test
    fun `transient preview renders the command without changing the document`() = runBlocking {
        val session = session()
        val blue = session.openTwoLayers()
        val revision = session.snapshot.value.revision
        session.requestTransientPreview(EditorCommands.setVisible(blue, false))
        val preview = withTimeout(5_000) {
            var rendered: EditorPreview? = null
            while (rendered == null) { kotlinx.coroutines.delay(10); rendered = session.transientPreview.value }
            rendered
        }
        assertEquals(listOf(255, 0, 0, 255), preview.pixel(1, 1))
        assertEquals(revision, session.snapshot.value.revision)
        assertEquals(listOf(0, 0, 255, 255), session.composite().pixel(1, 1))
    }

    @Test
    fun `pending edits cancel back to the base and refuse stale tokens`() = runBlocking {
        val session = session()
        val blue = session.openTwoLayers()
        session.beginTransform()
        val pending = assertNotNull(session.snapshot.value.pendingEdit)
        assertEquals(blue, pending.layerId)
        session.execute(EditorCommand("transform_layer", EditorCommands.moveLayer(blue, 0f, 0f).args))
        assertFailsWith<IllegalArgumentException> { session.confirmPendingEdit(pending.token + 1, null) }
        session.cancelPendingEdit(pending.token)
        assertNull(session.snapshot.value.pendingEdit)
        assertEquals(1f, session.snapshot.value.layers.first { it.id == blue }.x)
        // Edits waiting on a pending transform are refused.
        session.beginTransform()
        assertFailsWith<IllegalArgumentException> { session.newDocument(10, 10) }
        Unit
    }

    @Test
    fun `failed commands leave the document and report the error`() = runBlocking {
        val session = session()
        session.newDocument(6, 6)
        val before = session.snapshot.value
        assertFailsWith<EditorException> {
            session.execute(EditorCommand("batch", EditorCommands.crop(0, 0, 3, 3).args.let {
                kotlinx.serialization.json.buildJsonObject {
                    put("commands", kotlinx.serialization.json.JsonArray(listOf(
                        kotlinx.serialization.json.JsonObject(it + ("op" to kotlinx.serialization.json.JsonPrimitive("crop"))),
                        kotlinx.serialization.json.JsonObject(mapOf("op" to kotlinx.serialization.json.JsonPrimitive("nope"))),
                    )))
                }
            }))
        }
        assertEquals(before.width, session.snapshot.value.width)
        assertEquals(before.revision, session.snapshot.value.revision)
        assertNotNull(session.error.value)
        assertFailsWith<EditorException> { session.open(File(directory, "broken.psd").apply { writeText("not a psd") }) }
        assertEquals(6, session.snapshot.value.width)
    }

    @Test
    fun `engine without the native library is unavailable but the session still opens`() = runBlocking {
        val session = session(NativeEditorEngine.create(File(directory, "missing.so").path))
        assertFalse(session.availability.available)
        assertNotNull(session.availability.reason)
        assertFalse(session.snapshot.value.hasDocument)
        assertFailsWith<EditorException> { session.newDocument(10, 10) }
        assertEquals(session.availability.reason, session.error.value)
    }
}
