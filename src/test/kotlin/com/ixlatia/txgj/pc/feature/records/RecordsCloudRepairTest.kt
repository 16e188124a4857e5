/*
 * Tests repair of cloud-processed records. An item whose errorMessage carries cloud record id 5
 * and its prompt needs repair, and repairCloudRecordResult asks the stub server's use-record
 * endpoint for that id. Depending on the status it downloads the image into CloudResultCache and
 * completes the item, leaves it running for a retry, or fails it, updating the batch to match. A
 * third test renders RecordDetailPane to check that the fetching text gives way to the file name
 * once the file exists and the repair generation changes.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.session.UserProfile
import com.ixlatia.txgj.pc.feature.support.CloudResultCache
import com.ixlatia.txgj.pc.foundation.network.KtorCloudImageTaskGateway
import com.ixlatia.txgj.pc.foundation.network.KtorFileTransferGateway
import com.ixlatia.txgj.pc.foundation.network.StubServer
import com.ixlatia.txgj.pc.foundation.network.json
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import io.ktor.client.engine.mock.respond
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Repair of cloud results through the server's use-record answer and the result download. */
class RecordsCloudRepairTest {
    private val owner = 910_000_000L + (System.nanoTime() % 1_000_000L)
    private val session = SessionService(MemoryCredentialStore())
    /**
     * The owner is read from the session, so the service works under the user saved by saveLogin.
     */
    private val service = newRecordService { session.observeSession().value.ownerUserId }
    /**
     * A 4×3 PNG served as the downloaded result, so the fetched file is a real, non-empty image.
     */
    private val resultImage = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @AfterTest
    fun cleanUp() {
        DesktopAppPaths.workbenchResultsDirectory(owner).toFile().deleteRecursively()
    }

    /**
     * The use-record request gets the given JSON, and every other request gets the image bytes.
     */
    private fun server(useRecord: String) = StubServer { request ->
        if (request.url.encodedPath.endsWith("use-record/get")) json("""{"code":0,"result":$useRecord}""") else respond(resultImage)
    }

    /**
     * A running batch with one running item whose errorMessage holds cloud record id 5 and the
     * prompt the repair reads back.
     */
    private suspend fun cloudBatch() = service.createRecordWithChildren(
        record(kind = RecordKind.Batch, status = RecordStatus.Running),
        listOf(record(status = RecordStatus.Running).copy(errorMessage = "云端处理中，云端记录ID: 5，提示词: 一只猫")),
        owner,
    ) {}

    /**
     * Each call creates a new batch, so the second repair in a test works on a fresh item. The
     * lease's !! fails unless a login has been saved first.
     */
    private suspend fun repair(server: StubServer) = run {
        val item = service.getBatchItems(cloudBatch().id, owner).single()
        assertTrue(item.needsCloudResultRepair())
        item to repairCloudRecordResult(
            service,
            KtorCloudImageTaskGateway(server.client, tokenProvider = { null }),
            KtorFileTransferGateway(server.client, tokenProvider = { null }),
            item,
            session,
            session.captureAuthenticatedSessionLease()!!,
        )
    }

    @Test
    fun `a cloud item without its file is fetched into the cache and its batch completes`() = runBlocking {
        session.saveLogin(UserProfile(token = "t", userId = owner))
        val server = server("""{"id":5,"status":2,"afterImgUrl":"https://cdn.example/r.png","prompt":"一只猫"}""")

        val (item, outcome) = repair(server)

        assertEquals(CloudRecordRepairOutcome.Completed, outcome)
        // The record id sent to the server comes from the item's errorMessage.
        assertEquals("5", server.requests.first().url.parameters["id"])
        val repaired = service.getRecord(item.id, owner)!!
        assertEquals(RecordStatus.Success, repaired.status)
        val file = repaired.processedFilePath!!
        // The file lies under the record's cache directory and is non-empty.
        assertTrue(file.startsWith(CloudResultCache.directory(repaired)) && Files.size(file) > 0)
        // The prompt is taken from the server's answer.
        assertEquals("一只猫", repaired.userPrompt)
        // With its only item succeeded, the batch succeeds too.
        assertEquals(RecordStatus.Success, service.getRecord(item.parentBatchId!!, owner)!!.status)
    }

    @Test
    fun `a failed cloud task fails the item and its batch, a running one is retried later`() = runBlocking {
        session.saveLogin(UserProfile(token = "t", userId = owner))

        // Status 1 gives Retry and leaves the item Running.
        val (running, retry) = repair(server("""{"id":5,"status":1}"""))
        assertEquals(CloudRecordRepairOutcome.Retry, retry)
        assertEquals(RecordStatus.Running, service.getRecord(running.id, owner)!!.status)

        // Status 3 counts as completed but fails the item, with the server's statusMsg followed by
        // the prompt as its message.
        val (failed, completed) = repair(server("""{"id":5,"status":3,"statusMsg":"内容不合规"}"""))
        assertEquals(CloudRecordRepairOutcome.Completed, completed)
        val item = service.getRecord(failed.id, owner)!!
        assertEquals(RecordStatus.Failed, item.status)
        assertEquals("内容不合规，提示词: 一只猫", item.errorMessage)
        // A failed item fails its batch.
        assertEquals(RecordStatus.Failed, service.getRecord(failed.parentBatchId!!, owner)!!.status)
    }

    @Test
    fun `a result fetched again to the path its record holds shows once the repair ends`() {
        val record = record(kind = RecordKind.Item, status = RecordStatus.Success).copy(
            id = 9,
            ownerUserId = owner,
            errorMessage = "云端处理完成，云端记录ID: 5，结果: https://cdn.example/r.png",
        )
        // The cached file the record points at is gone, so the repair fetches it to the same path.
        val file = CloudResultCache.directory(record).resolve("digest").createDirectories().resolve("photo_txgj_hd_restore.png")
        val item = record.copy(processedFilePath = file)
        // Compose state read by the scene below, so incrementing it recomposes the pane.
        var repairGeneration by mutableIntStateOf(0)
        val scene = ImageComposeScene(900, 700) {
            CompositionLocalProvider(LocalAppMessageHost provides AppMessageHostState(SnackbarHostState())) {
                MaterialTheme {
                    RecordDetailPane(
                        record = item,
                        batchItems = emptyList(),
                        batchItemsLoading = false,
                        batchItemsLoadError = null,
                        onRetryBatchItems = {},
                        cloudResultFailedRecordIds = emptySet(),
                        cloudRepairGeneration = repairGeneration,
                        onRetryCloudResults = {},
                        onDeleteRequested = {},
                        onConfirmSaveDirectory = { _, _ -> null },
                        onResultSavedToLocal = { _, _ -> },
                        onResultFileRenamed = { _, _ -> },
                        onPreviewImage = {},
                        onPreviewImages = {},
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        try {
            // With the file missing, the pane shows its fetching text.
            scene.settle()
            assertTrue("正在获取结果…" in scene.texts())

            // What the repair effect does when a repair ends: the file is back and the generation moves on.
            file.writeBytes(resultImage)
            repairGeneration++
            scene.settle()

            // Once the file exists and the generation has moved on, the fetching text is gone and
            // the file name shows.
            assertFalse("正在获取结果…" in scene.texts())
            assertTrue(file.fileName.toString() in scene.texts())
        } finally {
            // Closing the scene in a finally releases it even when an assertion fails.
            scene.close()
        }
    }
}
