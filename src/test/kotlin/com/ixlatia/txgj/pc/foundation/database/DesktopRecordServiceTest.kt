/*
 * Tests DesktopRecordService over the real database that DesktopDatabaseFactory opens in a
 * temporary app home. Before each test the database file and its SQLite side files are deleted, so
 * every test starts empty. The opened handle is kept so it can be closed afterwards. The service's
 * ownerUserIdProvider reads owner on each call, so reassigning owner switches the current user
 * mid-test, and refresh reloads the observed list for that user. The tests cover listing and
 * deleting per owner, rewriting result references, clearing one user's data, and migrating an
 * older table that has no owner column.
 */
package com.ixlatia.txgj.pc.foundation.database

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.foundation.database.record.DesktopRecordService
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.TemporaryAppHome
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopRecordServiceTest {
    private lateinit var dataDirectory: Path
    private var handle: DesktopDatabaseHandle? = null
    /**
     * Mutable, so that reassigning it acts as a different signed-in user.
     */
    private var owner = 7L

    @BeforeTest
    fun freshDatabase() {
        dataDirectory = TemporaryAppHome.dataDirectory()
        // Deletes the bare file name and SQLite's -wal, -shm and -journal side files; otherwise
        // rows could carry over into the next test.
        listOf("", "-wal", "-shm", "-journal").forEach {
            Files.deleteIfExists(dataDirectory.resolve("txgj-pc.db$it"))
        }
    }

    @AfterTest
    fun closeDatabase() {
        handle?.close()
    }

    private fun openService(): DesktopRecordService {
        // The handle is stored first, so closeDatabase closes it even if a later step fails.
        val opened = DesktopDatabaseFactory.openDatabase().also { handle = it }
        return DesktopRecordService(opened.database, ownerUserIdProvider = { owner })
    }

    /**
     * The records differ only in kind, processed path and creation time, given in epoch
     * milliseconds.
     */
    private fun record(kind: RecordKind, processed: Path?, createdAt: Long) = ProcessingRecord(
        id = 0,
        kind = kind,
        featureId = "change_size",
        productId = 101,
        originalFilePath = dataDirectory.resolve("source.png"),
        processedFilePath = processed,
        status = RecordStatus.Success,
        createdAt = Instant.ofEpochMilli(createdAt),
    )

    @Test
    fun `records are stored, listed and deleted per owner`() = runBlocking {
        val service = openService()
        val first = dataDirectory.resolve("out-1.png")
        // The children are saved together with the batch; ensureSessionCurrent does nothing here.
        val batch = service.createRecordWithChildren(
            record = record(RecordKind.Batch, null, 1_000),
            children = listOf(record(RecordKind.Item, first, 1_001), record(RecordKind.Item, null, 1_002)),
            expectedOwnerUserId = 7,
            ensureSessionCurrent = {},
        )
        val single = service.createRecord(record(RecordKind.Item, null, 2_000), expectedOwnerUserId = 7)

        service.refresh()
        // Newest first by createdAt: single at 2000, the children at 1002 and 1001, then the batch
        // at 1000. The children take ids batch.id+1 and batch.id+2.
        assertEquals(listOf(single.id, batch.id + 2, batch.id + 1, batch.id), service.observeRecords().value.map { it.id })
        // Batch items come back in child order: the first one's path, then null.
        assertEquals(listOf(first, null), service.getBatchItems(batch.id).map { it.processedFilePath })

        owner = 8
        service.refresh()
        // Owner 8 sees none of 7's rows, and looking up 7's batch by id gives null.
        assertTrue(service.observeRecords().value.isEmpty())
        assertEquals(null, service.getRecord(batch.id))

        owner = 7
        // Deleting the batch removes its children too, and the observed list updates without a
        // refresh.
        service.deleteRecord(batch.id)
        assertEquals(listOf(single.id), service.observeRecords().value.map { it.id })
    }

    @Test
    fun `renaming a result rewrites only that owner's references`() = runBlocking {
        val service = openService()
        val source = dataDirectory.resolve("out.png")
        val target = dataDirectory.resolve("renamed.png")
        val mine = service.createRecord(record(RecordKind.Item, source, 1_000), expectedOwnerUserId = 7)
        owner = 8
        // Both owners' records point at the same source path.
        val theirs = service.createRecord(record(RecordKind.Item, source, 1_000), expectedOwnerUserId = 8)
        owner = 7

        // Only owner 7's reference is rewritten; owner 8's record still points at source.
        service.renameResultFileReferences(source, target, expectedOwnerUserId = 7)

        assertEquals(target, service.getRecord(mine.id)?.processedFilePath)
        owner = 8
        assertEquals(source, service.getRecord(theirs.id)?.processedFilePath)
    }

    @Test
    fun `clearing a user's data removes their rows and cache only`() = runBlocking {
        val service = openService()
        // The cache file sits in owner 7's workbench results folder, which clearUserData removes
        // as a whole.
        val cache = DesktopAppPaths.workbenchResultsDirectory(7).resolve("result.png")
        cache.parent.createDirectories()
        cache.writeText("png")
        service.createRecord(record(RecordKind.Item, cache, 1_000), expectedOwnerUserId = 7)
        owner = 8
        val kept = service.createRecord(record(RecordKind.Item, null, 1_000), expectedOwnerUserId = 8)

        service.clearUserData(7)

        assertFalse(cache.parent.exists())
        assertEquals(kept.id, service.getRecord(kept.id)?.id)
        // Owner is 8 here, so the observed list holds only 8's record.
        assertEquals(listOf(kept.id), service.observeRecords().value.map { it.id })
        owner = 7
        // Switching back and refreshing shows that 7's rows are gone.
        service.refresh()
        assertTrue(service.observeRecords().value.isEmpty())
    }

    @Test
    fun `an older database gains the owner column and its rows go to the first user`() = runBlocking {
        dataDirectory.createDirectories()
        // Writes an older-style table with no owner column and one row, then closes the file
        // before the factory opens it.
        JdbcSqliteDriver("jdbc:sqlite:${dataDirectory.resolve("txgj-pc.db")}").use { driver ->
            driver.execute(
                null,
                "CREATE TABLE processing_record (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "parent_batch_id INTEGER, kind TEXT NOT NULL, feature_id TEXT NOT NULL, product_id INTEGER NOT NULL, " +
                    "original_file_path TEXT, processed_file_path TEXT, status TEXT NOT NULL, error_message TEXT, " +
                    "created_at INTEGER NOT NULL)",
                0,
            )
            driver.execute(
                null,
                "INSERT INTO processing_record(kind, feature_id, product_id, status, created_at) " +
                    "VALUES ('Item', 'change_size', 101, 'Success', 1000)",
                0,
            )
        }

        val service = openService()
        service.refresh()

        // The row that had no owner now carries 7, the owner the provider returns at that point.
        assertEquals(listOf(7L), service.observeRecords().value.map { it.ownerUserId })
    }
}
