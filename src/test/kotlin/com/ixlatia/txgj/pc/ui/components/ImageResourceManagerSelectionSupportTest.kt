/*
 * Pins down how resolveSaveTextFile builds a save file name from a typed name and a chosen type:
 * swapping extensions, cleaning the type, sanitising the name and keeping it within 255
 * characters. Every case resolves against the relative folder out. Most cases compare only the
 * resulting name, and one compares the whole File.
 */
package com.ixlatia.txgj.pc.ui.components

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ImageResourceManagerSelectionSupportTest {
    private val directory = File("out")

    private fun resolve(name: String, type: String = "txt", types: List<String> = DefaultTextSaveFileTypes): String =
        directory.resolveSaveTextFile(fileName = name, fileType = type, fileTypes = types).name

    @Test
    fun `the chosen type replaces a known extension and follows any other suffix`() {
        assertEquals("report.txt", resolve("report.md"))
        assertEquals("report.json", resolve("report.TXT", type = "json"))
        // v2 is not one of the known types, so .txt is added after it rather than replacing it.
        assertEquals("data.v2.txt", resolve("data.v2"))
        assertEquals(File(directory, "notes.md"), directory.resolveSaveTextFile("notes", "md", emptyList()))
    }

    @Test
    fun `the type is cleaned and falls back to txt`() {
        assertEquals("a.md", resolve("a", type = "*.MD"))
        assertEquals("a.txt", resolve("a", type = " . "))
    }

    @Test
    fun `unsafe names are sanitised`() {
        assertEquals("b_c_.txt", resolve("dir/sub\\b:c?.txt"))
        assertEquals("txgj-output.txt", resolve("CON"))
        assertEquals("txgj-output.txt", resolve("   "))
        assertEquals("name.txt", resolve("name.. "))
    }

    @Test
    fun `the whole name stays within 255 characters`() {
        val name = resolve("x".repeat(400), type = "json")
        // Keeping the five characters of ".json" leaves 250 for the 400-character stem.
        assertEquals(255, name.length)
        assertEquals(".json", name.takeLast(5))
    }
}
