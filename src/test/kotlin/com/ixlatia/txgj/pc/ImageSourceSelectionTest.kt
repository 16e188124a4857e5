/*
 * Drives ImageSourceSelectionCoordinator against a real AppShellCoordinator and AppOverlayState
 * and reads their state after each call. A tool's source request shows the picker, and the
 * resource manager replaces it. Confirmed files then open a workbench session or extend the
 * current one. The coroutine scope uses Dispatchers.Unconfined, so work the coordinator launches
 * starts at once on the calling thread and its effects can be asserted on the next line.
 */
package com.ixlatia.txgj.pc

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.geometry.Offset
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayContent
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Picking an image source: the picker, the resource manager and the workbench it opens or extends. */
class ImageSourceSelectionTest {
    private val shell = AppShellCoordinator()
    private val overlay = AppOverlayState()
    private val selection = ImageSourceSelectionCoordinator(
        shell, overlay, AppMessageHostState(SnackbarHostState()), CoroutineScope(Dispatchers.Unconfined),
    )

    private fun confirmResourceManager(files: List<File>) {
        // The cast fails the test if the resource manager is not the overlay currently shown.
        val manager = overlay.currentOverlay as AppOverlayContent.ResourceManager
        manager.onConfirm(files)
    }

    @Test
    fun `a tool asks for its source, and the chosen files open then extend its workbench`() {
        selection.handleImageSourceRequest(AppFeature.CHANGE_SIZE, Offset(10f, 20f))
        assertEquals(AppFeature.CHANGE_SIZE, shell.state.sourcePickerRequest?.feature)
        assertTrue(shell.state.sourcePickerVisible)

        selection.showResourceManager(AppFeature.CHANGE_SIZE, ImageResourceManagerSelectionMode.Images)
        assertNull(shell.state.sourcePickerRequest, "the picker gives way to the resource manager")
        val (a, b, c) = listOf("a.png", "b.png", "c.png").map(::File)
        confirmResourceManager(listOf(a, b))
        val opened = assertNotNull(shell.state.workbenchSession)
        assertEquals(listOf(a, b), opened.sourceFiles)

        selection.showResourceManager(AppFeature.CHANGE_SIZE, ImageResourceManagerSelectionMode.Images)
        // c is new and a is already open, so the session keeps its id and its list becomes [a, c]:
        // existing files first, new ones appended, duplicates skipped.
        confirmResourceManager(listOf(c, a))
        val extended = assertNotNull(shell.state.workbenchSession)
        assertEquals(opened.sessionId, extended.sessionId)
        assertEquals(listOf(a, c), extended.sourceFiles)
    }

    @Test
    fun `PDF conversion goes straight to the resource manager and the editor opens empty`() {
        // PDF conversion takes no position and skips the picker, opening the resource manager in
        // Pdf mode directly.
        selection.handleImageSourceRequest(AppFeature.PDF_TO_IMAGE, null)
        val manager = overlay.currentOverlay as AppOverlayContent.ResourceManager
        assertEquals(ImageResourceManagerSelectionMode.Pdf, manager.selectionMode)
        assertNull(shell.state.sourcePickerRequest)

        selection.handleImageSourceRequest(AppFeature.IMAGE_EDITOR, null)
        // The image editor request also closes the resource manager that the PDF request left
        // open.
        assertNull(overlay.currentOverlay)
        assertEquals(AppFeature.IMAGE_EDITOR, shell.state.workbenchSession?.feature)
        assertEquals(emptyList(), shell.state.workbenchSession?.sourceFiles)
    }
}
