/*
 * Pins down how ImageWorkbenchState handles source intents over three relative files a, b and c.
 * Removing the selected source moves the selection to the one before it, to the new first one, or
 * to null once the list is empty. Sources are matched by absolute path, unknown files change
 * nothing, and SwapSources then returns false. ReplaceSources keeps a selection that is still
 * listed and goes back to Editing, but leaves the Processing phase as it is.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ImageWorkbenchStateTest {
    private val files = listOf("a.png", "b.png", "c.png").map(::File)

    @Test
    fun `removing a source selects the one before it, the new first one, or nothing`() {
        val state = ImageWorkbenchState(files)
        state.dispatch(ImageWorkbenchIntent.SelectSource(files[2]))

        // c is selected and removed, so b, the one before it, becomes selected.
        state.dispatch(ImageWorkbenchIntent.RemoveSource(files[2]))
        assertEquals(files.take(2), state.activeSourceFiles)
        assertEquals(files[1], state.selectedFile)

        state.dispatch(ImageWorkbenchIntent.SelectSource(files[0]))
        // a has no predecessor, so the new first source, b, is selected.
        state.dispatch(ImageWorkbenchIntent.RemoveSource(files[0]))
        assertEquals(listOf(files[1]), state.activeSourceFiles)
        assertEquals(files[1], state.selectedFile)

        // The list is now empty, so the selection becomes null.
        state.dispatch(ImageWorkbenchIntent.RemoveSource(files[1]))
        assertTrue(state.activeSourceFiles.isEmpty())
        assertNull(state.selectedFile)
    }

    @Test
    fun `files are matched by absolute path, and unknown files change nothing`() {
        val state = ImageWorkbenchState(files)
        state.dispatch(ImageWorkbenchIntent.SelectSource(files[1]))

        state.dispatch(ImageWorkbenchIntent.RemoveSource(File("elsewhere.png")))
        // A swap naming one unlisted file reports false and leaves the order unchanged.
        assertFalse(state.dispatch(ImageWorkbenchIntent.SwapSources(files[0], File("elsewhere.png"))))
        assertEquals(files, state.activeSourceFiles)

        // The absolute form of a listed relative path is the same source.
        state.dispatch(ImageWorkbenchIntent.RemoveSource(files[0].absoluteFile))
        assertEquals(files.drop(1), state.activeSourceFiles)
        // b stays selected because the removed a was not the selection.
        assertEquals(files[1], state.selectedFile)
    }

    @Test
    fun `a new source list keeps the selection and returns to editing, unless output is running`() {
        val state = ImageWorkbenchState(files)
        state.dispatch(ImageWorkbenchIntent.SelectSource(files[1]))
        // Moving to Reviewing first makes the return to Editing visible.
        state.dispatch(ImageWorkbenchIntent.FinishOutput(ImageWorkbenchPhase.Reviewing))

        // b is still listed after the reversal, so it stays selected and the fallback a is not
        // used.
        state.dispatch(ImageWorkbenchIntent.ReplaceSources(files.reversed(), fallbackSelectedFile = files[0]))
        assertEquals(files[1], state.selectedFile)
        assertEquals(ImageWorkbenchPhase.Editing, state.phase)

        state.dispatch(ImageWorkbenchIntent.BeginProcessing)
        // b is gone and the fallback is null, so the selection falls to c, the only source, while
        // the Processing phase stays.
        state.dispatch(ImageWorkbenchIntent.ReplaceSources(listOf(files[2]), fallbackSelectedFile = null))
        assertEquals(files[2], state.selectedFile)
        assertEquals(ImageWorkbenchPhase.Processing, state.phase)
    }
}
