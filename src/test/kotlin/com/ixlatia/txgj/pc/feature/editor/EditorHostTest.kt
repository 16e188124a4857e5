/*
 * Exercises the editor host through the same top-level functions and Compose state holders the
 * host screen uses, without rendering it. Host gathers that state and passes it to openFiles,
 * saveAs, requestClose, closeNow, CreateDocumentCallback, LatestExitGuard and
 * runEditorHostStartup. Each test runs inside host, whose scope shares the test thread, and polls
 * with until or idle while jobs finish. Images and recovery drafts live under one temp directory
 * that is deleted after each test.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayContent
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The editor host's jobs and rules, driven through the same functions and state the host screen
 * joins: open/place, export and save through the overlay, crash drafts, the close prompt and the
 * exit guard.
 */
class EditorHostTest {
    private val directory = Files.createTempDirectory("editor-host").toFile()
    /**
     * Drafts go in their own subfolder, so tests can list just them.
     */
    private val recoveryDirectory = File(directory, "editor-recovery")

    @AfterTest
    fun cleanUp() {
        directory.deleteRecursively()
    }

    /** The host screen's state, as EditorHostScreenContent remembers it. */
    private inner class Host(val scope: CoroutineScope) {
        /**
         * The host starts with one empty document; opening or creating replaces it rather than
         * adding a second tab.
         */
        val documents = mutableStateListOf(EditorDocument())
        /**
         * A closed document leaves documents at once but leaves this set only later, which is why
         * the close test waits on it and dispose walks this set.
         */
        val allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean> =
            ConcurrentHashMap.newKeySet<EditorDocument>().apply { add(documents.first()) }
        val activeId = mutableStateOf(documents.first().id)
        /**
         * New documents are numbered from this counter: 未命名-1, then 未命名-2.
         */
        val untitledIndex = mutableIntStateOf(1)
        val working = mutableStateOf(false)
        val pickerOpen = mutableStateOf(false)
        val confirmation = mutableStateOf<EditorConfirmation?>(null)
        val closeRequest = mutableStateOf<EditorCloseRequest?>(null)
        val closeQueueActive = mutableStateOf(false)
        val localDialogActive = mutableStateOf(false)
        val exportDialog = mutableStateOf(false)
        /**
         * The AI enhancement state is handed to closing and to the exit guard; no test here starts
         * a job, so it stays empty.
         */
        val aiJob = mutableStateOf<Job?>(null)
        val aiOrigin = mutableStateOf<EditorDocument?>(null)
        val aiStatus = mutableStateOf<String?>(null)
        val preparedAi = mutableStateOf<EditorAiPreparedResult?>(null)
        val messages = AppMessageHostState(SnackbarHostState())
        val overlay = AppOverlayState()

        /**
         * Throws if activeId names no document in documents.
         */
        val active get() = documents.first { it.id == activeId.value }

        /**
         * place = true puts the files into the active document as a pending placement; false opens
         * them as documents.
         */
        fun open(files: List<File>, place: Boolean) = openFiles(
            active, scope, working, documents, activeId, allSessions, localDialogActive, messages, pickerOpen,
            confirmation, closeRequest, exportDialog, closeQueueActive, files, place,
        )

        /**
         * Only opens a resource picker through overlay; the file is written after pick confirms a
         * path.
         */
        fun save(document: EditorDocument, extension: String) = saveAs(
            document, scope, documents, pickerOpen, overlay, working, recoveryDirectory, messages, confirmation,
            localDialogActive, extension,
        )

        fun close(document: EditorDocument, after: () -> Unit = {}, onCancelled: () -> Unit = {}) = requestClose(
            documents, scope, pickerOpen, confirmation, closeRequest, closeQueueActive, activeId, allSessions, aiOrigin,
            aiJob, preparedAi, aiStatus, recoveryDirectory, localDialogActive, messages, working, document, after, onCancelled,
        )

        /** What the workspace's new-document dialog calls. */
        val create = CreateDocumentCallback(
            documents, scope, working, untitledIndex, allSessions, localDialogActive, messages, pickerOpen,
            confirmation, closeRequest, exportDialog, closeQueueActive, activeId,
        )

        /** What the close prompt's "关闭" button does. */
        fun discard(request: EditorCloseRequest) {
            // The prompt is cleared first, and closeNow then closes the document without asking
            // again.
            closeRequest.value = null
            closeNow(documents, allSessions, scope, activeId, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, request.document, request.after)
        }

        /**
         * The guard is built once and later called with the action to run after every document has
         * closed.
         */
        val exitGuard = LatestExitGuard(
            documents, scope, localDialogActive, messages, working, pickerOpen, confirmation, closeRequest, exportDialog,
            closeQueueActive, activeId, {}, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory,
        )

        /** Picks [file] in the resource manager the host opened. */
        fun pick(file: File) {
            // The cast fails if saveAs did not open a resource manager overlay.
            val picker = overlay.currentOverlay as AppOverlayContent.ResourceManager
            picker.onConfirm(listOf(file))
        }

        /**
         * Waits until no host job is running and no session reports busy.
         */
        suspend fun idle() = until { !working.value && documents.none { it.session.busy.value } }

        /**
         * Disposes every live session, including those of documents already removed from the tab
         * list.
         */
        suspend fun dispose() = allSessions.toList().forEach { it.session.dispose() }
    }

    /**
     * Polls every 10 ms and fails the test after 10 seconds.
     */
    private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) {
        while (!condition()) delay(10)
    }

    /** Runs [block] with a host whose coroutines run on this thread, as on the UI thread. */
    private fun host(block: suspend Host.() -> Unit) = runBlocking {
        // A child job of runBlocking lets finally cancel every coroutine the host launched;
        // cancelAndJoin waits for them before runBlocking returns.
        val job = Job(coroutineContext[Job])
        val host = Host(CoroutineScope(coroutineContext + job))
        try {
            host.block()
        } finally {
            host.dispose()
            job.cancelAndJoin()
        }
    }

    /**
     * Writes a solid-colour PNG into the temp directory for opening.
     */
    private fun image(name: String, width: Int, height: Int, color: Color): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = color
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        return File(directory, name).also { ImageIO.write(image, "png", it) }
    }

    /** Opens a red 4×4 image in its own tab and makes it dirty with a new layer. */
    private suspend fun Host.openDirty(name: String): EditorDocument {
        open(listOf(image(name, 4, 4, Color.RED)), place = false)
        idle()
        val document = active
        // Adding one layer is enough to make the snapshot dirty, which the close and draft tests
        // rely on.
        document.session.execute(EditorCommands.addLayer("修饰"))
        assertTrue(document.session.snapshot.value.dirty)
        return document
    }

    @Test
    fun `a new document opens in its own numbered tab`() = host {
        create(40, 30)
        idle()
        // The empty first tab gives way to the new document.
        assertEquals(listOf("未命名-1"), documents.map { it.name })
        create(20, 10)
        idle()
        assertEquals(listOf("未命名-1", "未命名-2"), documents.map { it.name })
        assertEquals(20, active.session.snapshot.value.width)
        assertEquals("未命名-2", active.name)
    }

    @Test
    fun `images open and place as layers, export as PNG and save as a PSD that reopens`() = host {
        open(listOf(image("红色.png", 4, 4, Color.RED)), place = false)
        idle()
        val document = active
        assertEquals(1, documents.size, "the empty first tab gives way to the opened image")
        assertEquals("红色.png", document.name)

        // The layer count before placing, so the test can show that placement adds exactly one
        // layer.
        val opened = document.session.snapshot.value.layers.size
        open(listOf(image("蓝色.png", 2, 2, Color.BLUE)), place = true)
        idle()
        val pending = assertNotNull(document.session.snapshot.value.pendingEdit, "placement waits for confirmation")
        // The placement stays pending until it is confirmed with its token; the layers are counted
        // after confirming.
        document.session.confirmPendingEdit(pending.token, null)
        val layers = document.session.snapshot.value.layers.map { it.name }
        assertEquals(opened + 1, layers.size)

        val png = File(directory, "导出.png")
        // save opens the picker and returns; the file is written only after pick and idle.
        save(document, "png")
        assertTrue(pickerOpen.value)
        pick(png)
        idle()
        val exported = ImageIO.read(png)
        // Pixel (0,0) stays red while (1,1) is blue, so the placed layer is merged into the
        // exported PNG.
        assertEquals(Color.RED.rgb, exported.getRGB(0, 0))
        assertEquals(Color.BLUE.rgb, exported.getRGB(1, 1))

        val psd = File(directory, "分层.psd")
        save(document, "psd")
        pick(psd)
        idle()
        assertTrue(psd.isFile)
        // Saving as PSD clears the dirty flag and gives the document the file's name.
        assertFalse(document.session.snapshot.value.dirty)
        assertEquals("分层.psd", document.name)

        // The document is clean, so close removes it without a prompt and leaves an empty tab,
        // which the reopened PSD then replaces.
        close(document)
        open(listOf(psd), place = false)
        idle()
        assertEquals(listOf("分层.psd"), documents.map { it.name })
        assertEquals(layers, active.session.snapshot.value.layers.map { it.name })
    }

    @Test
    fun `drafts written as psb are restored at the next start`() {
        // Values from the first host are kept in these locals because the second host starts with
        // fresh state.
        var draftName = ""
        var draftLayers = emptyList<String>()
        host {
            val document = openDirty("草稿.png")
            document.writeRecovery(recoveryDirectory)
            assertEquals("psb", document.recoveryFile(recoveryDirectory).extension)
            assertTrue(document.recoveryFile(recoveryDirectory).isFile)
            draftName = document.name
            draftLayers = document.session.snapshot.value.layers.map { it.name }
        }
        // The draft names before restore, so the test can check below that none of them survive.
        val drafts = recoveryDirectory.listFiles().orEmpty().map { it.name }.toSet()

        // The next start: one empty tab, then start-up finds the draft and asks.
        host {
            // Startup runs in its own coroutine because it suspends on the confirmation; the test
            // answers it and cancels the job at the end.
            val startup = scope.launch {
                runEditorHostStartup(
                    recoveryDirectory, documents.first(), emptyList(), documents, working, confirmation, allSessions,
                    activeId, scope, messages, closeQueueActive, localDialogActive, pickerOpen, closeRequest, exportDialog,
                )
            }
            until { confirmation.value != null }
            assertEquals("恢复未完成的编辑", confirmation.value!!.title)
            confirmation.value!!.confirm()
            until { documents.any { it.name == draftName } && !working.value }
            // single: the restored draft replaces the empty start-up tab.
            val restored = documents.single()
            assertEquals(draftLayers, restored.session.snapshot.value.layers.map { it.name })
            assertTrue(restored.session.snapshot.value.dirty, "a restored draft is unsaved")
            // The old draft gave way to one under the restored document's id.
            assertTrue(recoveryDirectory.listFiles().orEmpty().none { it.name in drafts })
            assertTrue(restored.recoveryFile(recoveryDirectory).isFile)
            startup.cancelAndJoin()
        }
    }

    @Test
    fun `declined drafts stay on disk for the next start`() {
        host {
            // The draft is written while the document is dirty; the host then disposes its session
            // and leaves only the file.
            openDirty("草稿.png").writeRecovery(recoveryDirectory)
        }
        val drafts = recoveryDirectory.listFiles().orEmpty().map { it.name }.toSet()
        host {
            val startup = scope.launch {
                runEditorHostStartup(
                    recoveryDirectory, documents.first(), emptyList(), documents, working, confirmation, allSessions,
                    activeId, scope, messages, closeQueueActive, localDialogActive, pickerOpen, closeRequest, exportDialog,
                )
            }
            until { confirmation.value != null }
            // Declining leaves the empty start-up tab and, as checked after the host ends, the
            // same draft files on disk.
            confirmation.value!!.cancel()
            until { !working.value }
            assertFalse(documents.single().session.snapshot.value.hasDocument)
            startup.cancelAndJoin()
        }
        assertEquals(drafts, recoveryDirectory.listFiles().orEmpty().map { it.name }.toSet())
    }

    @Test
    fun `closing a document with unsaved changes asks first`() = host {
        // Two documents: a dirty one opened first, then a clean one that becomes active.
        val dirty = openDirty("一.png")
        open(listOf(image("二.png", 4, 4, Color.GREEN)), place = false)
        idle()
        val clean = active

        var closed = false
        var cancelled = false
        close(dirty, after = { closed = true }, onCancelled = { cancelled = true })
        val request = assertNotNull(closeRequest.value)
        assertSame(dirty, request.document)
        assertEquals(dirty.id, activeId.value, "the prompt refers to the visible tab")
        assertTrue(dirty in documents)

        // Cancelling keeps the document and returns to the tab that was active.
        closeRequest.value = null
        request.cancel()
        assertTrue(cancelled)
        assertFalse(closed)
        assertTrue(dirty in documents)
        assertEquals(clean.id, activeId.value)

        // "关闭" discards the changes and closes; the draft goes with it.
        dirty.writeRecovery(recoveryDirectory)
        close(dirty, after = { closed = true })
        discard(closeRequest.value!!)
        assertTrue(closed)
        assertFalse(dirty in documents)
        // The session is not released at once, so the test waits for it before checking the draft.
        until { dirty !in allSessions }
        assertFalse(dirty.recoveryFile(recoveryDirectory).exists())

        // A clean document closes without asking; the last one leaves an empty tab.
        close(clean)
        assertNull(closeRequest.value)
        assertEquals(1, documents.size)
        assertFalse(documents.single().session.snapshot.value.hasDocument)
        assertEquals(documents.single().id, activeId.value)
    }

    @Test
    fun `the exit guard leaves only after every document is closed`() = host {
        open(listOf(image("干净.png", 4, 4, Color.GREEN)), place = false)
        idle()
        // The dirty document is opened last and becomes the active one.
        val dirty = openDirty("未保存.png")

        var exited = 0
        // The guard closes clean documents at once, stops at the first dirty one with a prompt,
        // and marks the close queue active.
        exitGuard { exited++ }
        val request = assertNotNull(closeRequest.value)
        assertSame(dirty, request.document)
        assertEquals(listOf(dirty), documents.toList(), "the clean document closed at once")
        assertTrue(closeQueueActive.value)
        assertEquals(0, exited)

        // Cancelling the prompt stops the exit.
        closeRequest.value = null
        request.cancel()
        assertEquals(0, exited)
        assertFalse(closeQueueActive.value)
        assertTrue(dirty in documents)

        // Asked again and discarded, the exit goes on.
        exitGuard { exited++ }
        discard(closeRequest.value!!)
        assertEquals(1, exited)
        assertFalse(closeQueueActive.value)
        // After the exit, the host is back to one empty tab.
        assertFalse(documents.single().session.snapshot.value.hasDocument)
    }
}
