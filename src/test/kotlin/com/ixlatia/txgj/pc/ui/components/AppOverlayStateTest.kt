/*
 * Tests AppOverlayState, which holds the one overlay currently shown. It covers image previews and
 * galleries, the resource manager with its opening listeners, and dismissal followed by a next
 * action. Each test uses its own state and writes image files into a temporary folder that is
 * removed afterwards.
 */
package com.ixlatia.txgj.pc.ui.components

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppOverlayStateTest {
    private val root: File = Files.createTempDirectory("txgj-overlay").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    /**
     * Writes the name as the content, so the file exists and is not empty.
     */
    private fun file(name: String) = File(root, name).apply { writeText(name) }

    @Test
    fun `the gallery keeps existing files once and falls back to a single preview`() {
        val state = AppOverlayState()
        val a = file("a.png")
        val b = file("b.png")

        // A missing file and a directory are both dropped, which leaves nothing to show, so no
        // overlay opens.
        state.showImageGallery(listOf(File(root, "missing.png"), root))
        assertNull(state.currentOverlay)

        // ./a.png names the same file as a and is dropped as a duplicate. With one file left, a
        // single preview is shown instead of a gallery.
        state.showImageGallery(listOf(a, File(root, "./a.png"), root))
        assertEquals(AppOverlayContent.ImagePreview(a), state.currentOverlay)

        // sub/../b.png resolves to b and is dropped, so the first two files are kept in order.
        state.showImageGallery(listOf(a, b, File(root, "sub/../b.png")))
        assertEquals(listOf(a, b), assertIs<AppOverlayContent.ImageGallery>(state.currentOverlay).files)
        // A gallery counts as a blocking overlay.
        assertTrue(state.hasBlockingOverlay)
    }

    @Test
    fun `resource manager listeners run before it opens until unregistered`() {
        val state = AppOverlayState()
        state.showImagePreview(file("a.png"))
        val seen = mutableListOf<AppOverlayContent?>()
        // The listener records what is showing when it runs. Seeing the preview shows that it runs
        // before the resource manager replaces it.
        val unregister = state.observeResourceManagerOpening { seen += state.currentOverlay }

        state.showResourceManager(title = "保存位置", selectionMode = ImageResourceManagerSelectionMode.Folder) {}
        val opened = assertIs<AppOverlayContent.ResourceManager>(state.currentOverlay)
        assertEquals("保存位置", opened.featureName)
        assertIs<AppOverlayContent.ImagePreview>(seen.single())

        unregister()
        state.showResourceManager(title = "再次", selectionMode = ImageResourceManagerSelectionMode.Images) {}
        // After unregistering, the second opening adds nothing.
        assertEquals(1, seen.size)
    }

    @Test
    fun `an action run after dismissal may open the next overlay`() {
        val state = AppOverlayState()
        state.showInsufficientScore(currentScore = 1, requiredScore = 5)

        // The action runs after the insufficient score overlay is dismissed, so the preview it
        // opens stays current.
        state.dismissCurrentThen { state.showImagePreview(file("next.png")) }
        assertIs<AppOverlayContent.ImagePreview>(state.currentOverlay)

        state.dismissCurrentThen {}
        // An empty action leaves no blocking overlay.
        assertFalse(state.hasBlockingOverlay)
    }
}
