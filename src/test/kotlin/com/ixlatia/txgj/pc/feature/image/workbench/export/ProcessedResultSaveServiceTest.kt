/*
 * Checks saveProcessedResults, which writes each source's result into the chosen output folder
 * under the source's naming and records the batch. saveRequest fills every other field with fixed
 * values (no existing record, no token, the test owner, an ignored progress callback), so each
 * test sets only the feature, the source-result pairs, the folder, the name affixes and the
 * session check. The tests cover clashes with files already in the folder, DPI carried over from a
 * result, a source with no result, and cleanup when the session check stops the save partway
 * through.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessedFile
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSaveProcessedRequest
import com.ixlatia.txgj.pc.feature.image.workbench.components.readEmbeddedDpiValues
import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ProcessedResultSaveServiceTest {
    @TempDir
    lateinit var temp: File

    /**
     * failedFiles always goes in empty, so any failure in the result comes from the save itself.
     */
    private fun saveRequest(
        feature: AppFeature,
        sources: List<File>,
        processed: List<ImageWorkbenchProcessedFile>,
        outputDirectory: File,
        prefix: String = "",
        suffix: String = "",
        ensureSessionCurrent: suspend () -> Unit = {},
    ) = ImageWorkbenchSaveProcessedRequest(
        feature = feature,
        sourceFiles = sources,
        processedFiles = processed,
        failedFiles = emptyList(),
        outputDirectory = outputDirectory,
        existingRecordId = null,
        outputNamePrefix = prefix,
        outputNameSuffix = suffix,
        recordOwnerUserId = LocalOwnerUserId,
        authenticatedToken = null,
        ensureSessionCurrent = ensureSessionCurrent,
        onProgress = {},
    )

    @Test
    fun `saving copies the results under unique names with the prefix and suffix, keeps the DPI and writes a record`() = runBlocking {
        WorkbenchExportHarness().use { harness ->
            // Two sources of the same name, from two folders; the cloud results are JPEGs at 300 DPI.
            val sources = listOf(drawPicture(File(temp, "a/photo.png")), drawPicture(File(temp, "b/photo.png")))
            val processed = sources.mapIndexed { index, source ->
                ImageWorkbenchProcessedFile(source, drawPicture(File(temp, "work/result-$index.jpg"), format = "jpg", dpi = 300.0))
            }
            val output = File(temp, "saved").apply { mkdirs() }
            // Holds the first name the save would pick, so both saved files must take other names.
            File(output, "pre_photo_end.png").writeText("already here")

            val result = harness.service.saveProcessedResults(
                saveRequest(AppFeature.HD_RESTORE, sources, processed, output, prefix = "pre_", suffix = "_end"),
            )

            val saved = result.savedFiles
            assertEquals(2, saved.size)
            // Two saved files plus the untouched one that was already there.
            assertEquals(3, output.listFiles()!!.size)
            assertEquals("already here", File(output, "pre_photo_end.png").readText())
            saved.forEach { file ->
                assertTrue(file.name.startsWith("pre_photo_end") && file.extension == "png", file.name)
                assertEquals(40, file.readPicture().width)
                // The result's 300 DPI survives the change of format.
                assertEquals(300.0, file.readEmbeddedDpiValues()?.first!!, 0.5)
            }
            assertEquals(sources, result.processedFiles.map { it.sourceFile })

            // The record id comes back on the result and must resolve in the harness's record
            // store.
            val record = assertNotNull(harness.recordService.getRecord(assertNotNull(result.recordId)))
            assertEquals(RecordKind.Batch, record.kind)
            assertEquals(RecordStatus.Success, record.status)
            // The record's batch items point at exactly the saved paths; compared as sets since
            // order is not checked.
            assertEquals(saved.map { it.toPath() }.toSet(), harness.recordService.getBatchItems(record.id).map { it.processedFilePath }.toSet())
        }
    }

    @Test
    fun `a tool that keeps its output is copied as it is, and a source without a result fails alone`() = runBlocking {
        WorkbenchExportHarness().use { harness ->
            val kept = drawPicture(File(temp, "in/kept.jpg"), format = "jpg")
            val missing = drawPicture(File(temp, "in/missing.png"))
            // A 20-pixel-wide JPEG at 96 DPI serving as the tool's output for kept.jpg only.
            val processedFile = drawPicture(File(temp, "work/kept_small.jpg"), width = 20, format = "jpg", dpi = 96.0)

            val result = harness.service.saveProcessedResults(
                saveRequest(AppFeature.CHANGE_SIZE, listOf(kept, missing), listOf(ImageWorkbenchProcessedFile(kept, processedFile)), File(temp, "saved")),
            )

            val saved = result.savedFiles.single()
            // The name comes from the source kept.jpg plus the change-size suffix, not from the
            // work file's name.
            assertEquals("kept_txgj_change_size.jpg", saved.name)
            // Byte-for-byte equality shows the file is copied, not re-encoded.
            assertTrue(saved.readBytes().contentEquals(processedFile.readBytes()))
            assertEquals(missing, result.failedFiles.single().sourceFile)
            // missing has no entry in processedFiles, so it fails with this fixed reason while
            // kept still saves.
            assertEquals("没有可保存的处理结果", result.failedFiles.single().reason)
        }
    }

    @Test
    fun `a save stopped midway removes every file it had reserved`() = runBlocking {
        WorkbenchExportHarness().use { harness ->
            val sources = listOf(drawPicture(File(temp, "in/1.png")), drawPicture(File(temp, "in/2.png")))
            val processed = sources.map { ImageWorkbenchProcessedFile(it, drawPicture(File(temp, "work/${it.name}"))) }
            val output = File(temp, "saved")
            // Counts calls to ensureSessionCurrent across the whole save.
            var checks = 0

            // The save stops with the source's name in front of the reason.
            assertFailsWith<IOException> {
                // The session check throws an IllegalStateException, yet the save surfaces it as
                // an IOException.
                harness.service.saveProcessedResults(
                    saveRequest(AppFeature.CHANGE_SIZE, sources, processed, output, ensureSessionCurrent = {
                        // The session moves on once the first file has been written.
                        if (++checks > 8) error("session changed")
                    }),
                )
            }
            // Every file the save had reserved is deleted; list() gives null if the folder is
            // gone, which orEmpty treats as empty.
            assertEquals(emptyList(), output.list()?.toList().orEmpty())
        }
    }
}
