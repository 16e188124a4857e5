/*
 * Exercises EditorSession end to end on the native engine. Each test opens or builds a document,
 * runs commands, gestures or file operations, then checks the snapshot and the RGBA bytes of the
 * rendered preview. Small solid-colour PNGs are written to a temporary directory so the expected
 * pixels can be worked out by hand. Every session made through session() is kept and disposed
 * after the test, before that directory is deleted. Failing cases must leave the document as it
 * was and report an error.
 */
package com.ixlatia.txgj.editor

import androidx.compose.ui.geometry.Offset
import com.ixlatia.txgj.editor.ui.EditorSelectionMode
import com.ixlatia.txgj.editor.ui.EditorTool
import com.ixlatia.txgj.editor.ui.EditorToolState
import com.ixlatia.txgj.editor.ui.editorCommand
import com.ixlatia.txgj.editor.ui.editorGestureCommand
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
    /**
     * Collects every session, including the second session the save and recovery tests open, so
     * cleanUp can dispose each one.
     */
    private val sessions = mutableListOf<EditorSession>()

    @AfterTest
    fun cleanUp() = runBlocking {
        // Disposes each session first, then deletes the directory with the images and files
        // written during the test.
        sessions.forEach { it.dispose() }
        directory.deleteRecursively()
        // Keeps cleanUp returning Unit rather than the Boolean from deleteRecursively.
        Unit
    }

    private fun session(engine: EditorEngine = NativeEditorEngine.create()) = EditorSession(engine).also { sessions += it }

    private fun image(name: String, width: Int, height: Int, color: Color): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = color
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        // Writes a solid-colour PNG; its file name minus .png shows up as the layer name after
        // opening.
        return File(directory, name).also { ImageIO.write(image, "png", it) }
    }

    /** A 20×10 image, red on the left half and blue on the right, with a green 2×2 spot at 4,2. */
    private fun halves(): File {
        val image = BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB)
        // The left half, x 0..9, is red and the right half, x 10..19, is blue; the green spot
        // covers x 4..5, y 2..3.
        for (y in 0 until 10) for (x in 0 until 20) image.setRGB(x, y, if (x < 10) Color.RED.rgb else Color.BLUE.rgb)
        for (y in 2..3) for (x in 4..5) image.setRGB(x, y, Color.GREEN.rgb)
        return File(directory, "半边.png").also { ImageIO.write(image, "png", it) }
    }

    /** Runs a canvas gesture of the tool as the canvas builds it. */
    private suspend fun EditorSession.gesture(tools: EditorToolState, tool: EditorTool, start: Offset, end: Offset, stroke: List<Offset> = listOf(start, end)) {
        tools.tool = tool
        val snapshot = snapshot.value
        // Builds the gesture from the current snapshot for its active layer in Replace selection
        // mode. requireNotNull fails the test when the tool and points give no command.
        execute(requireNotNull(editorGestureCommand(snapshot, tools, snapshot.activeLayerId, start, end, stroke, EditorSelectionMode.Replace)))
    }

    private val red = listOf(255, 0, 0, 255)
    private val blue = listOf(0, 0, 255, 255)

    /**
     * Reads the four RGBA bytes starting at (y*width+x)*4; for pixel 1,1 of a 4-wide preview that
     * is bytes 20 to 23. The and 0xff turns signed bytes such as -1 into 255.
     */
    private fun EditorPreview.pixel(x: Int, y: Int): List<Int> =
        (0 until 4).map { rgba[(y * width + x) * 4 + it].toInt() and 0xff }

    private fun EditorSession.composite(): EditorPreview = requireNotNull(preview.value)

    /** Opens a red 4×4 image and places a blue 2×2 image over it; returns the blue layer's id. */
    private suspend fun EditorSession.openTwoLayers(): String {
        open(image("红色.png", 4, 4, Color.RED))
        // Placement is a pending edit: the blue image becomes a layer only once that edit is
        // confirmed with its token, and the placed layer is then the active one.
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

        // Moved to 0,0, the blue layer covers 0..1, so pixel 0,0 turns blue and 2,2 is red again.
        session.execute(EditorCommands.moveLayer(blue, 0f, 0f))
        assertEquals(listOf(0, 0, 255, 255), session.composite().pixel(0, 0))
        assertEquals(listOf(255, 0, 0, 255), session.composite().pixel(2, 2))

        session.execute(EditorCommands.setOpacity(blue, 0.5f))
        val mixed = session.composite().pixel(0, 0)
        // Half-opaque blue over red gives about half of 255 in both the red and blue channels; the
        // range 126..129 allows for rounding.
        assertTrue(mixed[0] in 126..129 && mixed[2] in 126..129, "half-opaque blue over red: $mixed")

        session.execute(EditorCommands.setVisible(blue, false))
        assertEquals(listOf(255, 0, 0, 255), session.composite().pixel(0, 0))
        assertTrue(session.snapshot.value.dirty)

        session.execute(EditorCommand("undo"))
        assertTrue(session.snapshot.value.layers.first { it.id == blue }.visible)
        // Undo takes back only the last change, the visibility, so the half-opaque mix at 0,0
        // comes back byte for byte.
        assertEquals(mixed, session.composite().pixel(0, 0))
    }

    @Test
    fun `saved PSD reopens with the same layers, locks and pixels`() = runBlocking {
        val session = session()
        val blue = session.openTwoLayers()
        session.execute(EditorCommands.setOpacity(blue, 0.5f))
        // Locks the blue layer so the reopened file can show whether the lock was kept.
        session.execute(editorCommand("set_locked", "layerId" to blue, "locked" to true))
        val psd = File(directory, "文档.psd")
        session.savePsd(psd)
        assertFalse(session.snapshot.value.dirty)
        assertEquals(psd, session.currentFile.value)
        // The saved file gets the permissions of any new file in that folder, not owner-only ones.
        val plain = File(directory, "plain").apply { writeBytes(byteArrayOf(1)) }
        // The expected permissions come from a plain file just written to the same directory,
        // compared as POSIX permission sets.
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
        // The first four bytes are the 8BPS signature that PSD and PSB files share.
        assertEquals("8BPS", recovery.readBytes().copyOf(4).decodeToString())

        val restored = session()
        restored.openRecovery(recovery, allowWarnings = false)
        assertEquals(3, restored.snapshot.value.layers.size)
        // A recovered document is marked dirty and has no current file, unlike a reopened PSD.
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
            // The preview is rendered asynchronously, so the test polls every 10 ms; withTimeout
            // fails the test after 5 seconds with none.
            while (rendered == null) { kotlinx.coroutines.delay(10); rendered = session.transientPreview.value }
            rendered
        }
        assertEquals(listOf(255, 0, 0, 255), preview.pixel(1, 1))
        // The preview with the hidden layer shows red at 1,1, yet the revision and the real
        // composite still show the blue layer.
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
        // Moves the layer inside the pending transform, so cancelling has to undo the move.
        session.execute(EditorCommand("transform_layer", EditorCommands.moveLayer(blue, 0f, 0f).args))
        // A token other than the pending one is refused with IllegalArgumentException, and the
        // edit stays pending.
        assertFailsWith<IllegalArgumentException> { session.confirmPendingEdit(pending.token + 1, null) }
        session.cancelPendingEdit(pending.token)
        assertNull(session.snapshot.value.pendingEdit)
        // Cancelling restores the base: the blue layer is back at x 1, where placement centred it.
        assertEquals(1f, session.snapshot.value.layers.first { it.id == blue }.x)
        // Edits waiting on a pending transform are refused.
        session.beginTransform()
        assertFailsWith<IllegalArgumentException> { session.newDocument(10, 10) }
        // Makes the test body end in Unit instead of the exception that assertFailsWith returns.
        Unit
    }

    @Test
    fun `ellipse, lasso and wand select their shapes and invert turns the selection over`() = runBlocking {
        val session = session()
        session.open(halves())
        val tools = EditorToolState()
        session.gesture(tools, EditorTool.EllipseSelect, Offset(0f, 0f), Offset(10f, 10f))
        // outlineLoops is cleared before comparing, so only the bounds and the kind are checked.
        assertEquals(EditorSelection(0, 0, 10, 10, "ellipse"), session.snapshot.value.selection?.copy(outlineLoops = emptyList()))
        // Filling shows the shape: the centre is filled, the corner is not.
        val layer = requireNotNull(session.snapshot.value.activeLayerId)
        session.execute(editorCommand("fill", "layerId" to layer, "color" to "#000000", "opacity" to 1f))
        assertEquals(listOf(0, 0, 0, 255), session.composite().pixel(5, 5))
        // Pixel 0,0 lies inside the 10x10 box but outside the ellipse, so the fill leaves it red.
        assertEquals(red, session.composite().pixel(0, 0))

        session.gesture(tools, EditorTool.Lasso, Offset(0f, 0f), Offset(0f, 10f), listOf(Offset(0f, 0f), Offset(8f, 0f), Offset(0f, 10f)))
        val lasso = assertNotNull(session.snapshot.value.selection)
        // The three lasso points span x 0..8 and y 0..10; the selection reports width 8 and height
        // 9.
        assertEquals(listOf(0, 0, 8, 9), listOf(lasso.x, lasso.y, lasso.width, lasso.height))
        // Its outline is a single loop with more points than the three given.
        assertTrue(lasso.outlineLoops.single().size > 3)

        // The wand floods the blue half from a click in it.
        tools.tolerance = 10f
        session.gesture(tools, EditorTool.Wand, Offset(15f, 5f), Offset(15f, 5f))
        // With tolerance 10, the flood from 15,5 stops at the red half, which gives the right half
        // as a plain rect.
        assertEquals(EditorSelection(10, 0, 10, 10, "rect"), session.snapshot.value.selection)
        session.execute(editorCommand("invert_selection"))
        // Inverted, the selection's bounds are the left half: 0,0, 10 wide and 10 high.
        assertEquals(listOf(0, 0, 10, 10), session.snapshot.value.selection?.let { listOf(it.x, it.y, it.width, it.height) })
        session.execute(EditorCommand("undo"))
        assertEquals(10, session.snapshot.value.selection?.x)
    }

    @Test
    fun `clone copies from the picked source and heal paints a spot over from around it`() = runBlocking {
        val session = session()
        session.open(halves())
        val tools = EditorToolState()
        tools.tool = EditorTool.Heal
        tools.size = 6f
        // A size 6 heal at 5,3 covers the 2x2 green spot at 4..5, 2..3 and paints it over with the
        // surrounding red.
        session.gesture(tools, EditorTool.Heal, Offset(5f, 3f), Offset(5f, 3f))
        assertEquals(red, session.composite().pixel(4, 2))

        tools.tool = EditorTool.Clone
        tools.size = 4f
        tools.cloneSource = Offset(15f, 7f)
        session.gesture(tools, EditorTool.Clone, Offset(5f, 7f), Offset(5f, 7f))
        assertEquals(blue, session.composite().pixel(5, 7))
        // A size 4 brush at 5,7 copies blue from around 15,7 but does not reach 1,7.
        assertEquals(red, session.composite().pixel(1, 7))
        session.execute(EditorCommand("undo"))
        assertEquals(red, session.composite().pixel(5, 7))
        session.execute(EditorCommand("undo"))
        // The second undo takes back the heal, so the green spot returns.
        assertEquals(listOf(0, 255, 0, 255), session.composite().pixel(4, 2))
    }

    @Test
    fun `groups, smart objects, flip, scale, merge down and clear change the layer tree and pixels`() = runBlocking {
        val session = session()
        val blueLayer = session.openTwoLayers()
        session.execute(editorCommand("add_group", "name" to "新建图层组"))
        val group = requireNotNull(session.snapshot.value.activeLayerId)
        // Puts the blue layer into the new group, which is the active layer after add_group.
        session.execute(editorCommand("move_to_group", "layerId" to blueLayer, "parentId" to group))
        fun layer(id: String) = session.snapshot.value.layers.first { it.id == id }
        assertEquals("group", layer(group).type)
        assertEquals(group, layer(blueLayer).parentId)
        session.execute(editorCommand("ungroup_layer", "layerId" to group))
        assertNull(layer(blueLayer).parentId)
        // Ungrouping removes the group itself and leaves the blue layer at the top level, back to
        // three layers.
        assertEquals(3, session.snapshot.value.layers.size)

        session.execute(editorCommand("convert_smart_object", "layerId" to blueLayer))
        assertEquals(2, layer(blueLayer).smartObject?.sourceWidth)
        session.execute(editorCommand("scale_layer", "layerId" to blueLayer, "width" to 4, "height" to 4))
        // Scaled from 2x2 to 4x4, the layer's x goes from 1 to 0, so it covers the whole 4x4
        // canvas.
        assertEquals(listOf(4, 4, 0), layer(blueLayer).let { listOf(it.width, it.height, it.x.toInt()) })
        session.execute(editorCommand("rasterize_layer", "layerId" to blueLayer))
        assertEquals("pixel", layer(blueLayer).type)

        session.execute(editorCommand("merge_down", "layerId" to blueLayer))
        // Merging the blue layer into the layer below leaves two layers, and the merged layer
        // becomes active.
        assertEquals(2, session.snapshot.value.layers.size)
        val merged = requireNotNull(session.snapshot.value.activeLayerId)
        assertEquals(blue, session.composite().pixel(0, 0))
        // Selects columns 0..1 over the full height: x 0, y 0, width 2, height 4.
        session.execute(EditorCommands.setSelection(0, 0, 2, 4))
        session.execute(editorCommand("clear_pixels", "layerId" to merged))
        // The white background shows where the selection was cleared.
        assertEquals(listOf(255, 255, 255, 255), session.composite().pixel(0, 0))
        assertEquals(blue, session.composite().pixel(3, 0))
        session.execute(editorCommand("flip_layer", "layerId" to merged, "axis" to "horizontal"))
        // The horizontal flip moves the cleared columns from 0..1 to 2..3, so 0,0 is blue and 3,0
        // is white.
        assertEquals(blue, session.composite().pixel(0, 0))
        assertEquals(listOf(255, 255, 255, 255), session.composite().pixel(3, 0))
        repeat(4) { session.execute(EditorCommand("undo")) }
        assertEquals(3, session.snapshot.value.layers.size)
    }

    @Test
    fun `blend modes, masks and clipping are kept per layer and drawn by the composite`() = runBlocking {
        val session = session()
        val blueLayer = session.openTwoLayers()
        assertTrue("screen" in session.snapshot.value.blendModes)
        session.execute(editorCommand("set_blend_mode", "layerId" to blueLayer, "blendMode" to "screen"))
        // With these pure colours, screen gives 255 in every channel where either layer has 255,
        // so blue over red turns magenta.
        assertEquals(listOf(255, 0, 255, 255), session.composite().pixel(1, 1))

        // A mask made from a selection hides the layer outside it.
        session.execute(EditorCommands.setSelection(1, 1, 1, 2))
        // The mask comes from the 1x2 selection at 1,1, so 1,1 keeps the screened colour and 2,1
        // falls back to red.
        session.execute(EditorCommands.addMask(blueLayer))
        assertEquals(red, session.composite().pixel(2, 1))
        assertEquals(listOf(255, 0, 255, 255), session.composite().pixel(1, 1))
        session.execute(editorCommand("set_mask_enabled", "layerId" to blueLayer, "enabled" to false))
        assertEquals(listOf(255, 0, 255, 255), session.composite().pixel(2, 1))

        // Clipped to an empty layer below it, the blue layer shows nowhere.
        val redLayer = session.snapshot.value.layers[1].id
        session.execute(EditorCommands.selectLayer(redLayer))
        // With the red layer selected, the new empty layer is added between red and blue, and the
        // blue layer then clips to it.
        session.execute(EditorCommands.addLayer())
        session.execute(editorCommand("set_clipping", "layerId" to blueLayer, "clipping" to true))
        assertTrue(session.snapshot.value.layers.first { it.id == blueLayer }.clipping)
        assertEquals(red, session.composite().pixel(1, 1))
        session.execute(EditorCommand("undo"))
        assertEquals(listOf(255, 0, 255, 255), session.composite().pixel(1, 1))
    }

    @Test
    fun `adjustments and filters from the dialogs change the layer's pixels`() = runBlocking {
        val session = session()
        session.open(halves())
        val layer = requireNotNull(session.snapshot.value.activeLayerId)
        session.execute(editorCommand("adjust", "layerId" to layer, "kind" to "hueSaturation", "hue" to 120f, "saturation" to 0f, "lightness" to 0f))
        // A 120-degree hue shift turns pure red into pure green.
        assertEquals(listOf(0, 255, 0, 255), session.composite().pixel(0, 0))
        session.execute(editorCommand("adjust", "layerId" to layer, "kind" to "brightnessContrast", "brightness" to -100f, "contrast" to 0f))
        assertTrue(session.composite().pixel(0, 0)[1] < 200)
        session.execute(editorCommand("filter", "layerId" to layer, "kind" to "gaussianBlur", "radius" to 2f))
        // Blurred across the edge between the halves.
        val edge = session.composite().pixel(10, 5)
        // Green above 0 and blue strictly between 0 and 255 at x 10 show that the two halves were
        // mixed across the edge.
        assertTrue(edge[1] > 0 && edge[2] in 1..254, "blurred edge: $edge")
        session.execute(editorCommand("filter", "layerId" to layer, "kind" to "noise", "amount" to 50f))
        // Two flat halves would give two colours in row 8, so more than two shows that noise was
        // added.
        assertTrue((0 until 20).map { session.composite().pixel(it, 8) }.distinct().size > 2)
        repeat(4) { session.execute(EditorCommand("undo")) }
        // Four undos take back noise, blur, brightness and hue, leaving the original red.
        assertEquals(red, session.composite().pixel(0, 0))
    }

    @Test
    fun `failed commands leave the document and report the error`() = runBlocking {
        val session = session()
        session.newDocument(6, 6)
        val before = session.snapshot.value
        assertFailsWith<EditorException> {
            // A batch with a valid crop followed by the unknown op nope fails as a whole.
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
        // Neither the width nor the revision changed, so the crop that came before the failing
        // step was not kept, and error holds the failure.
        assertEquals(before.revision, session.snapshot.value.revision)
        assertNotNull(session.error.value)
        assertFailsWith<EditorException> { session.open(File(directory, "broken.psd").apply { writeText("not a psd") }) }
        // Opening a file that is not a PSD fails and leaves the 6-wide document open.
        assertEquals(6, session.snapshot.value.width)
    }

    @Test
    fun `engine without the native library is unavailable but the session still opens`() = runBlocking {
        val session = session(NativeEditorEngine.create(File(directory, "missing.so").path))
        assertFalse(session.availability.available)
        assertNotNull(session.availability.reason)
        assertFalse(session.snapshot.value.hasDocument)
        assertFailsWith<EditorException> { session.newDocument(10, 10) }
        // The error reported for the refused newDocument equals the availability reason.
        assertEquals(session.availability.reason, session.error.value)
    }
}
