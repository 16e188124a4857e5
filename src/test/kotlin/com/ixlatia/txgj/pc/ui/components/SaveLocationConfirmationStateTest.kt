/*
 * Drives SaveLocationConfirmationState through its coroutine handshake. confirm suspends and
 * publishes a SaveLocationRequest in pending, and the test answers it either with accept or by
 * completing the request's result directly. Each test starts confirm in async under runBlocking
 * and spins until the request appears. It then answers it and checks the returned folder, that
 * pending is cleared, and what AppPreferences stored. Preferences live in an in-memory node, and
 * folders live under a temp directory that is deleted after each test.
 */
package com.ixlatia.txgj.pc.ui.components

import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import java.io.File
import java.nio.file.Files
import java.util.prefs.AbstractPreferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

class SaveLocationConfirmationStateTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own temp directory.
     */
    private val root: File = Files.createTempDirectory("txgj-save-location").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    /**
     * Stores a folder and its ask flag only when a folder is given. Otherwise the preferences hold
     * no saved location, and confirm is expected to prompt.
     */
    private fun preferences(savedDirectory: File? = null, askBeforeSaving: Boolean = true): AppPreferences =
        AppPreferences(MemoryPreferences()).also { preferences ->
            if (savedDirectory != null) preferences.setSaveLocation(savedDirectory.path, askBeforeSaving)
        }

    private suspend fun SaveLocationConfirmationState.awaitPending(): SaveLocationRequest =
        withTimeout(5_000) {
            // runBlocking runs on one thread, so yield hands it to the confirm coroutine until
            // that coroutine publishes its request. The 5 s timeout turns a confirm that never
            // prompts into a failure instead of a hang.
            while (pending == null) yield()
            checkNotNull(pending)
        }

    /**
     * Under runBlocking the async body only starts once the test coroutine suspends, which it
     * first does inside awaitPending.
     */
    private fun CoroutineScope.confirmAsync(state: SaveLocationConfirmationState, defaultDirectory: File): Deferred<File?> =
        async { state.confirm(defaultDirectory) }

    @Test
    fun `a remembered writable folder is used without asking`() = runBlocking {
        val saved = File(root, "saved").apply { mkdirs() }
        val state = SaveLocationConfirmationState(preferences(saved, askBeforeSaving = false))

        assertEquals(saved.absoluteFile, state.confirm(File(root, "default")))
        assertNull(state.pending)
    }

    @Test
    fun `accepting the prompt returns the folder and remembers it`() = runBlocking {
        val preferences = preferences()
        val state = SaveLocationConfirmationState(preferences)
        val chosen = File(root, "chosen").apply { mkdirs() }

        val result = confirmAsync(state, File(root, "default"))
        val request = state.awaitPending()
        assertEquals(File(root, "default"), request.directory)
        // The default folder does not exist yet, so the prompt opened for it offers to create it.
        assertTrue(request.createIfMissing)
        // createIfMissing = false is enough because chosen already exists. remember = true is what
        // stores it and turns askBeforeSaving off, as the checks below expect.
        state.accept(request, chosen, createIfMissing = false, remember = true)

        assertEquals(chosen.absoluteFile, result.await())
        assertNull(state.pending)
        val saved = preferences.observe().value
        assertEquals(chosen.absolutePath, saved.saveDirectoryPath)
        assertFalse(saved.askBeforeSaving)
    }

    @Test
    fun `dismissing the prompt cancels the save`() = runBlocking {
        val state = SaveLocationConfirmationState(preferences())
        val result = confirmAsync(state, root)

        // Dismissing is modelled by completing the request's deferred with null, with no accept
        // call.
        state.awaitPending().result.complete(null)

        assertNull(result.await())
        assertNull(state.pending)
    }

    @Test
    fun `a missing remembered folder prompts with its error and can be created`() = runBlocking {
        val missing = File(root, "gone")
        val state = SaveLocationConfirmationState(preferences(missing, askBeforeSaving = false))
        val result = confirmAsync(state, root)

        val request = state.awaitPending()
        assertEquals(missing, request.directory)
        // A remembered folder that has vanished is not offered for creation and comes with an
        // error. Accepting it with createIfMissing false is then expected to throw, while
        // createIfMissing true creates it.
        assertFalse(request.createIfMissing)
        assertNotNull(request.error)
        assertFailsWith<IllegalStateException> { state.accept(request, missing, createIfMissing = false, remember = true) }
        state.accept(request, missing, createIfMissing = true, remember = true)

        assertEquals(missing.absoluteFile, result.await())
        assertTrue(missing.isDirectory)
    }

    @Test
    fun `only one prompt may be open`() = runBlocking {
        val state = SaveLocationConfirmationState(preferences())
        val first = confirmAsync(state, root)
        val request = state.awaitPending()

        // A second confirm while a request is pending throws at once instead of queueing. The
        // first prompt is then dismissed so its coroutine ends and runBlocking can return.
        assertFailsWith<IllegalStateException> { state.confirm(root) }

        request.result.complete(null)
        assertNull(first.await())
    }
}

/** java.util.prefs node kept in memory, so tests never touch the user's preference store. */
private class MemoryPreferences(parent: MemoryPreferences? = null, name: String = "") : AbstractPreferences(parent, name) {
    private val values = mutableMapOf<String, String>()
    private val children = mutableMapOf<String, MemoryPreferences>()

    override fun putSpi(key: String, value: String) { values[key] = value }
    override fun getSpi(key: String): String? = values[key]
    override fun removeSpi(key: String) { values.remove(key) }
    override fun removeNodeSpi() = Unit
    override fun keysSpi(): Array<String> = values.keys.toTypedArray()
    override fun childrenNamesSpi(): Array<String> = children.keys.toTypedArray()
    /**
     * getOrPut keeps one node per child name, so asking for the same child again returns the node
     * that already holds its values.
     */
    override fun childSpi(name: String): AbstractPreferences = children.getOrPut(name) { MemoryPreferences(this, name) }
    /**
     * There is no backing store to sync or flush: values live only as long as this object.
     */
    override fun syncSpi() = Unit
    override fun flushSpi() = Unit
}
