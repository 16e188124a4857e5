package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.ModelTaskSubmitResult
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.mine.StandInAccount
import com.ixlatia.txgj.pc.foundation.network.KtorGatewayBundle
import com.ixlatia.txgj.stubs.StandInServer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class CloudImageTaskTest {
    @TempDir
    lateinit var temp: File

    /**
     * Holds what one test needs from withCloud; walletRefreshes rises once per
     * onCloudTaskSubmitted call.
     */
    private class Cloud(val account: StandInAccount, val harness: WorkbenchExportHarness, val token: String, val userId: Long) {
        var walletRefreshes = 0

        /**
         * Requests have no crop and empty name affixes, and carry the signed-in user as record
         * owner and token.
         */
        fun request(sources: List<File>, output: File) = ImageWorkbenchProcessRequest(
            feature = AppFeature.HD_RESTORE,
            sourceFiles = sources,
            cropSession = ImageWorkbenchCropSession(sources),
            outputDirectory = output,
            outputNamePrefix = "",
            outputNameSuffix = "",
            plan = ImageWorkbenchProcessPlan.CloudAiTaskPlan(AppFeature.HD_RESTORE.code, ImageWorkbenchCloudAiTaskKind.SingleImage),
            cropEnabled = false,
            recordOwnerUserId = userId,
            authenticatedToken = token,
            onCloudTaskSubmitted = { walletRefreshes++ },
        )
    }

    /** Signs in at the stand-in server with the given score and runs [block] against it. */
    private fun withCloud(score: Int, block: suspend (Cloud) -> Unit) = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                account.loginByQr()
                // currentUser is present because the sign-in happens just before.
                val user = account.sessionService.observeSession().value.currentUser!!
                account.setScore(user.userId, score)
                // The harness uses the same token and owner, so its record service reads back what
                // its export service wrote.
                WorkbenchExportHarness(tokenProvider = { user.token }, ownerUserId = user.userId).use { harness ->
                    block(Cloud(account, harness, user.token, user.userId))
                }
            }
        }
    }

    /**
     * True when red, green and blue at (x, y) are equal, read by shifting the packed ARGB value:
     * 0x808080 gives 0x80 for each channel.
     */
    private fun File.isGrey(x: Int, y: Int): Boolean {
        val rgb = readPicture().getRGB(x, y)
        return (rgb shr 16 and 0xFF) == (rgb and 0xFF) && (rgb shr 8 and 0xFF) == (rgb and 0xFF)
    }

    @Test
    fun `a cloud batch is submitted, polled and downloaded, and its records end in success`() = withCloud(score = 10) { cloud ->
        val sources = listOf(drawPicture(File(temp, "in/a.png")), drawPicture(File(temp, "in/b.png"), width = 24))
        val result = cloud.harness.service.process(cloud.request(sources, File(temp, "out")))

        assertEquals(emptyList(), result.failedFiles)
        // Each saved name is the source stem followed by _txgj_hd_restore, keeping .png.
        assertEquals(listOf("a_txgj_hd_restore.png", "b_txgj_hd_restore.png"), result.savedFiles.map { it.name })
        // The stand-in's result is the uploaded picture in grey.
        assertEquals(listOf(40, 24), result.savedFiles.map { it.readPicture().width })
        assertTrue(result.savedFiles.all { it.isGrey(1, 1) })
        // There is one wallet refresh per submitted task: two sources give two calls.
        assertEquals(2, cloud.walletRefreshes)

        val batch = assertNotNull(cloud.harness.recordService.getRecord(assertNotNull(result.recordId)))
        assertEquals(RecordStatus.Success, batch.status)
        val items = cloud.harness.recordService.getBatchItems(batch.id)
        // The batch record and both item records end as Success.
        assertEquals(listOf(RecordStatus.Success, RecordStatus.Success), items.map { it.status })
        // Each item stores the path of one saved file; comparing sets ignores order.
        assertEquals(result.savedFiles.map { it.toPath() }.toSet(), items.map { it.processedFilePath }.toSet())
    }

    @Test
    fun `a single image is only submitted, and its record follows the task`() = withCloud(score = 10) { cloud ->
        val source = drawPicture(File(temp, "in/photo.png"))
        val result = cloud.harness.service.process(cloud.request(listOf(source), File(temp, "out")))

        // A single image is submitted but not polled or downloaded, so nothing is saved and
        // nothing fails.
        assertTrue(result.savedFiles.isEmpty() && result.failedFiles.isEmpty())
        val record = assertNotNull(cloud.harness.recordService.getRecord(assertNotNull(result.recordId)))
        // The record stays Waiting, and its message holds the submission notice and the task id
        // label.
        assertEquals(RecordStatus.Waiting, record.status)
        assertTrue(record.errorMessage.orEmpty().startsWith("云端任务已提交"), record.errorMessage)
        assertTrue(record.errorMessage.orEmpty().contains("任务ID:"), record.errorMessage)
        assertEquals(1, cloud.walletRefreshes)
    }

    @Test
    fun `a task the server refuses fails its image and its record`() = withCloud(score = 0) { cloud ->
        val single = drawPicture(File(temp, "in/photo.png"))
        // With a score of 0 the server refuses the submission.
        val refused = cloud.harness.service.process(cloud.request(listOf(single), File(temp, "out")))
        assertEquals(single, refused.failedFiles.single().sourceFile)
        assertTrue(refused.failedFiles.single().reason.startsWith("积分不足"), refused.failedFiles.single().reason)
        // A refused single image writes no record and triggers no wallet refresh.
        assertNull(refused.recordId)
        assertEquals(0, cloud.walletRefreshes)

        val sources = listOf(single, drawPicture(File(temp, "in/other.png")))
        val batch = cloud.harness.service.process(cloud.request(sources, File(temp, "out")))
        // In a batch both sources fail, yet a record is still written, marked Failed like each of
        // its items.
        assertEquals(sources, batch.failedFiles.map { it.sourceFile })
        val record = assertNotNull(cloud.harness.recordService.getRecord(assertNotNull(batch.recordId)))
        assertEquals(RecordStatus.Failed, record.status)
        assertTrue(cloud.harness.recordService.getBatchItems(record.id).all { it.status == RecordStatus.Failed })
    }

    @Test
    fun `polling gives up at the time limit and leaves the task to retry`() = withCloud(score = 10) { cloud ->
        KtorGatewayBundle(tokenProvider = { cloud.token }).use { gateways ->
            runTest {
                // Because the poller gets the test scheduler's time source, it measures its limit
                // in virtual time, and runTest reaches 15 minutes without real waiting.
                val poller = CloudImageTaskPoller(gateways, testScheduler.timeSource)
                // Counts onProgress calls. At one call per poll, 900 s divided by 3 s gives the
                // 300 checked below.
                var progressReports = 0
                // The stand-in knows no such task, so every poll answers with an error.
                val outcome = poller.resolve(
                    submitResult = ModelTaskSubmitResult(taskId = "task-unknown"),
                    fallbackName = "photo.png",
                    authenticatedToken = cloud.token,
                    ensureSessionCurrent = {},
                    onProgress = { progressReports++ },
                )

                val failure = assertIs<CloudAiResolvedResult.Failure>(outcome)
                // A timeout is marked retryable, so the task is left to be resolved again later.
                assertTrue(failure.retryable)
                assertEquals("云端处理超时：任务不存在", failure.message)
                // One poll every 3 s for 15 minutes.
                assertEquals(300, progressReports)
            }
        }
    }
}
