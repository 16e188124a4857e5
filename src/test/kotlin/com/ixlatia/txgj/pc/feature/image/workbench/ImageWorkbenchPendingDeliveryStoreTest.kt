/*
 * Tests the pending-delivery store for one owner and the change-DPI tool. A completion built over
 * a real working directory is converted with toPendingDelivery, persisted, found again unchanged,
 * hidden from another owner or tool, and gone after clear. A deleted output or a truncated JSON
 * file makes find return Invalid instead of None. Every store call receives noCheck as its check.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageExportFailure
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.TemporaryAppHome
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class ImageWorkbenchPendingDeliveryStoreTest {
    private val owner = 41L
    private val feature = AppFeature.CHANGE_DPI
    /**
     * This is the suspend check that each store call takes; because it does nothing, every call
     * proceeds.
     */
    private val noCheck: suspend () -> Unit = {}

    /**
     * Each test first sets up TemporaryAppHome, so the store's files live under that temporary
     * home.
     */
    @BeforeTest
    fun temporaryHome() {
        TemporaryAppHome.dataDirectory()
    }

    /**
     * One processed file maps source.png, which sits beside the working directory, to output.png
     * inside it. The completion adds one failed file and the same owner. The delivery is then
     * built for that owner and tool, with the source list, the output folder and the two name
     * affixes.
     */
    private suspend fun pendingDelivery(): ImageWorkbenchPendingDelivery {
        val workingDirectory = createWorkbenchResultDirectory(owner)
        val source = File(workingDirectory.parentFile, "source.png").apply { writeText("source") }
        val output = File(workingDirectory, "output.png").apply { writeText("output") }
        val completion = ImageWorkbenchCompletionState(
            result = ImageWorkbenchProcessResult(
                savedFiles = listOf(output),
                failedFiles = listOf(ImageExportFailure(File("broken.png").absoluteFile, "无法读取")),
                recordId = 9L,
                processedFiles = listOf(ImageWorkbenchProcessedFile(source, output, suggestedFileName = "source.png")),
            ),
            workingDirectory = workingDirectory,
            sourceCount = 2,
            localBillingClientRecordId = "pc-batch-1",
            localBillingOwnerUserId = owner,
            outputDirectory = File("out").absoluteFile,
            durationMillis = 120L,
        )
        return completion.toPendingDelivery(owner, feature, listOf(source), File("out").absoluteFile, "前-", "-后")
    }

    @Test
    fun `a persisted delivery is found again as it was, and is gone once cleared`() = runBlocking {
        val delivery = pendingDelivery()

        ImageWorkbenchPendingDeliveryStore.persist(delivery, noCheck)
        val found = ImageWorkbenchPendingDeliveryStore.find(owner, feature, noCheck)
        // Equality with the persisted value shows that every field survives storing and reading
        // back.
        assertEquals(ImageWorkbenchPendingDeliveryLookup.Ready(delivery), found)
        // Another account or another tool has nothing pending.
        assertEquals(ImageWorkbenchPendingDeliveryLookup.None, ImageWorkbenchPendingDeliveryStore.find(owner + 1, feature, noCheck))
        assertEquals(ImageWorkbenchPendingDeliveryLookup.None, ImageWorkbenchPendingDeliveryStore.find(owner, AppFeature.COMPRESSION, noCheck))

        // Clearing is keyed by tool and completion state; the owner is not passed.
        ImageWorkbenchPendingDeliveryStore.clear(feature, delivery.completionState, noCheck)
        assertEquals(ImageWorkbenchPendingDeliveryLookup.None, ImageWorkbenchPendingDeliveryStore.find(owner, feature, noCheck))
    }

    @Test
    fun `a delivery that cannot be restored is reported, not dropped`() = runBlocking {
        val delivery = pendingDelivery()
        ImageWorkbenchPendingDeliveryStore.persist(delivery, noCheck)
        // With the processed output deleted, the stored entry points at a missing file, and find
        // reports it as Invalid.
        delivery.completionState.result.processedFiles.single().outputFile.delete()
        assertIs<ImageWorkbenchPendingDeliveryLookup.Invalid>(ImageWorkbenchPendingDeliveryStore.find(owner, feature, noCheck))

        // A lone brace makes the stored file unparsable JSON. The path shows one file per tool
        // code inside the owner's session directory.
        DesktopAppPaths.workbenchSessionDirectory(owner).resolve("pending-delivery-${feature.code}.json").toFile().writeText("{")
        assertIs<ImageWorkbenchPendingDeliveryLookup.Invalid>(ImageWorkbenchPendingDeliveryStore.find(owner, feature, noCheck))
        // Removes the entry so nothing pending is left for other tests.
        ImageWorkbenchPendingDeliveryStore.clear(feature, delivery.completionState, noCheck)
    }
}
