/*
 * Tests the record service and the records screen's delete, rename and save helpers on real files
 * in a temporary directory. The service's owner comes from currentOwner, which a test switches to
 * create a second account's records. Each test gets fresh fields, and afterwards the temporary
 * directory and the owner's workbench results directory are deleted.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The record store as the records screen uses it: list, batch items, delete with cache, rename, save. */
class RecordServiceTest {
    // An owner id no real account has, so its cache folder can be removed after each test.
    private val owner = 900_000_000L + (System.nanoTime() % 1_000_000L)
    private val otherOwner = owner + 1
    /**
     * The lambda below reads this on each call, so changing it changes the owner for the service's
     * later calls.
     */
    private var currentOwner = owner
    private val service = newRecordService { currentOwner }
    private val temp = createTempDirectory("txgj-records-service-")

    @AfterTest
    fun cleanUp() {
        // Deletes everything the test wrote, whether it passed or not.
        temp.toFile().deleteRecursively()
        DesktopAppPaths.workbenchResultsDirectory(owner).toFile().deleteRecursively()
    }

    @Test
    fun `a batch made with its items appears in the list and its items load in order`() = runBlocking {
        // Creates a batch with two items; the trailing lambda is left empty.
        val batch = service.createRecordWithChildren(
            record(kind = RecordKind.Batch),
            listOf(record(processed = temp.resolve("a.png")), record(processed = temp.resolve("b.png"))),
            owner,
        ) {}
        service.refresh()

        // Three records: the batch and its two items.
        assertEquals(3, service.observeRecords().value.size)
        val items = service.getBatchItems(batch.id, owner)
        // Items come back in creation order, a before b.
        assertEquals(listOf("a.png", "b.png"), items.map { it.processedFilePath!!.fileName.toString() })
        assertTrue(items.all { it.parentBatchId == batch.id && it.ownerUserId == owner })
    }

    @Test
    fun `deleting several records removes batch items and cached results but keeps saved files`() = runBlocking {
        // The cache folder lies under the owner's workbench results directory, and savedResult
        // lies outside it.
        val cache = DesktopAppPaths.workbenchResultsDirectory(owner).resolve("session").createDirectories()
        val cachedResult = cache.resolve("r1.png").also { it.writeText("x") }
        val savedResult = temp.resolve("saved.png").also { it.writeText("x") }
        // One item points into the cache and the other at a file that was never written.
        val batch = service.createRecordWithChildren(
            record(kind = RecordKind.Batch),
            listOf(record(processed = cachedResult), record(processed = temp.resolve("missing.png"))),
            owner,
        ) {}
        val single = service.createRecord(record(processed = savedResult), owner)
        val kept = service.createRecord(record(), owner)

        // Deleting the batch and the single record returns four ids: the batch, its two items and
        // the single record. The missing file does not count as a failed cache path.
        val result = deleteRecordsAndCache(service, service.observeRecords().value, listOf(batch.id, single.id))

        assertEquals(4, result.deletedIds.size)
        assertEquals(0, result.failedCachePathCount)
        assertEquals(listOf(kept.id), service.observeRecords().value.map { it.id })
        // Only the file inside the cache folder is removed; the file saved elsewhere stays.
        assertFalse(cachedResult.exists())
        assertTrue(savedResult.exists())
    }

    @Test
    fun `renaming a result rewrites both path columns of the owner's records only`() = runBlocking {
        val source = temp.resolve("result.png")
        val target = temp.resolve("renamed.png")
        // Both path columns point at the source, so the rename must rewrite each of them.
        val mine = service.createRecord(record(original = source, processed = source), owner)
        // The owner is switched only while the other account's record is created, then switched
        // back.
        currentOwner = otherOwner
        val theirs = service.createRecord(record(processed = source), otherOwner)
        currentOwner = owner

        service.renameResultFileReferences(source, target, owner)

        val renamed = service.getRecord(mine.id, owner)!!
        assertEquals(target, renamed.originalFilePath)
        assertEquals(target, renamed.processedFilePath)
        currentOwner = otherOwner
        // The other owner's record keeps its old path and is read under that owner.
        assertEquals(source, service.getRecord(theirs.id, otherOwner)!!.processedFilePath)
    }

    @Test
    fun `saving a batch folder elsewhere moves its items' paths under the new folder`() = runBlocking {
        val outputFolder = temp.resolve("out").createDirectories()
        val savedFolder = temp.resolve("saved").createDirectories()
        // The batch's result is the output folder; one item lies inside it and one outside.
        val batch = service.createRecordWithChildren(
            record(kind = RecordKind.Batch, processed = outputFolder),
            listOf(record(processed = outputFolder.resolve("x.png")), record(processed = temp.resolve("elsewhere.png"))),
            owner,
        ) {}

        saveRecordPath(service, batch, savedFolder)

        // Saving the batch folder elsewhere moves its own path to the saved folder.
        assertEquals(savedFolder, service.getRecord(batch.id, owner)!!.processedFilePath)
        val itemPaths = service.getBatchItems(batch.id, owner).map { it.processedFilePath }
        // Only the item under the old folder is rebased, to saved/x.png; the item elsewhere keeps
        // its path.
        assertEquals(listOf(savedFolder.resolve("x.png"), temp.resolve("elsewhere.png")), itemPaths)
        // The output folder still exists, so only the paths were rewritten.
        assertTrue(Files.isDirectory(outputFolder))
    }

    @Test
    fun `saving results to a chosen folder copies them under free names and points the records there`() = runBlocking {
        val result = temp.resolve("out").createDirectories().resolve("photo.png").also { it.writeText("r") }
        val folder = temp.resolve("chosen").createDirectories()
        val saved = service.createRecord(record(processed = result), owner)

        // Copies the result into the chosen folder and lets the callback point the record at the
        // copy.
        saveRecordResultFilesToLocal(listOf(result.toFile()), listOf(saved), saved, folder) { record, path ->
            saveRecordPath(service, record, path)
        }
        // Saving again into a folder that already holds photo.png gives a different free name.
        val again = saveRecordResultToLocal(result, folder, saved)

        assertEquals(folder.resolve("photo.png"), service.getRecord(saved.id, owner)!!.processedFilePath)
        assertTrue(folder.resolve("photo.png").exists() && again.exists() && again != folder.resolve("photo.png"))
        // The source still exists, so saving copies rather than moves.
        assertTrue(result.exists())
    }
}
