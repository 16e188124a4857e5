/*
 * Exercises how EditorShortcuts saves, reloads and checks bindings. Bindings are applied and
 * written to a JSON file, and a fresh instance built on the same file must read them back.
 * Conflicts are checked against a proposed change. A malformed file must leave the defaults in
 * place and set loadError.
 */
package com.ixlatia.txgj.editor.ui

import java.awt.event.KeyEvent
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class EditorShortcutsTest {
    @Test
    fun `saved bindings are read back and disabled ones stay disabled`() = runBlocking {
        // The settings subfolder does not exist yet, so this test only passes if apply creates the
        // missing parent directories.
        val file = Files.createTempDirectory("editor-shortcuts").resolve("settings/shortcuts.json").toFile()
        val shortcuts = EditorShortcuts(file)
        val chord = EditorKeyChord(KeyEvent.VK_K, ctrl = true, shift = true)
        // Ctrl+Shift+K goes to NewDocument and null disables Help; every other action is left out
        // of the map, so it keeps its default.
        shortcuts.apply(mapOf(EditorShortcutAction.NewDocument to chord, EditorShortcutAction.Help to null))

        val reloaded = EditorShortcuts(file)
        assertEquals(chord, reloaded.chordFor(EditorShortcutAction.NewDocument))
        assertNull(reloaded.chordFor(EditorShortcutAction.Help))
        assertEquals("", reloaded.label(EditorShortcutAction.Help))
        // Untouched actions keep their defaults.
        assertEquals(shortcuts.chordFor(EditorShortcutAction.Save), reloaded.chordFor(EditorShortcutAction.Save))
        assertNull(reloaded.loadError)
        file.parentFile.parentFile.deleteRecursively()
        // Ending the runBlocking block on Unit makes the test method return void, which JUnit
        // needs in order to run it; without it the method would return the Boolean from
        // deleteRecursively.
        Unit
    }

    @Test
    fun `a chord used twice is reported on both actions`() {
        val shortcuts = EditorShortcuts()
        val save = assertNotNull(shortcuts.chordFor(EditorShortcutAction.Save))
        // Export is proposed with Save's default chord, so both the current owner and the new one
        // must appear as keys.
        val conflicts = shortcuts.conflicts(mapOf(EditorShortcutAction.Export to save))
        assertEquals(setOf(EditorShortcutAction.Save, EditorShortcutAction.Export), conflicts.keys)
        assertTrue(shortcuts.conflicts(emptyMap()).isEmpty())
    }

    @Test
    fun `unreadable settings fall back to the defaults with a message`() {
        val file = Files.createTempFile("shortcuts", ".json").toFile().apply { writeText("{not json") }
        val shortcuts = EditorShortcuts(file)
        assertNotNull(shortcuts.loadError)
        assertEquals(EditorKeyChord(KeyEvent.VK_B), shortcuts.chordFor(EditorShortcutAction.ToolBrush))
        file.delete()
    }
}
