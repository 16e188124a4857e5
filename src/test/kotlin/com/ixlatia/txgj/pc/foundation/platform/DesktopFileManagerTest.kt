/*
 * Checks DesktopFileManager's file helpers in a JUnit temporary directory: picking a free name for
 * a copy, copying a folder tree, replacing one file with another, and deleting a tree without
 * following symbolic links.
 */
package com.ixlatia.txgj.pc.foundation.platform

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopFileManagerTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `a saved copy never takes an existing name`() {
        directory.resolve("result.png").writeText("a")
        directory.resolve("result_1.png").writeText("b")
        // result.png and result_1.png are both taken, so the next free name puts _2 before the
        // extension.
        assertEquals(directory.resolve("result_2.png"), DesktopFileManager.nextAvailablePath(directory, "result.png"))
        // A free name comes back unchanged.
        assertEquals(directory.resolve("new.png"), DesktopFileManager.nextAvailablePath(directory, "new.png"))

        val folder = directory.resolve("batch").resolve("inner").createDirectories()
        folder.resolve("page.png").writeText("c")
        // Folder names follow the same rule: batch exists, so the copy gets another name in the
        // same directory.
        val copy = DesktopFileManager.nextAvailablePath(directory, "batch")
        DesktopFileManager.copyDirectory(directory.resolve("batch"), copy)
        // The nested file must arrive with its content, so copying descends the whole tree.
        assertEquals("c", copy.resolve("inner/page.png").readText())
    }

    @Test
    fun `replacing a file swaps its content in place`() {
        val target = directory.resolve("state.json").apply { writeText("old") }
        val pending = directory.resolve("state.pending").apply { writeText("new") }

        // The pending file's content replaces the target's, and the pending file no longer exists
        // afterwards.
        DesktopFileManager.replaceFileAtomically(pending, target)

        assertEquals("new", target.readText())
        assertFalse(pending.exists())
    }

    @Test
    fun `deleting a tree removes links but not what they point to`() {
        val outside = directory.resolve("outside").createDirectories()
        outside.resolve("keep.png").writeText("keep")
        val tree = directory.resolve("cache").resolve("nested").createDirectories()
        tree.resolve("result.png").writeText("x")
        // Creating a symbolic link can fail on some systems, so the test carries on without one.
        runCatching { Files.createSymbolicLink(tree.resolve("link"), outside) }

        DesktopFileManager.deleteTreeIfExists(directory.resolve("cache"))
        // A path that does not exist is expected not to throw.
        DesktopFileManager.deleteTreeIfExists(directory.resolve("missing"))

        assertFalse(directory.resolve("cache").exists())
        // The linked folder's file must survive, so deletion removes the link itself instead of
        // following it.
        assertTrue(outside.resolve("keep.png").exists())
    }
}
