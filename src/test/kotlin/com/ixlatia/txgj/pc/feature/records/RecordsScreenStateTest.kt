/*
 * Tests the records screen by composing its pieces headless in an ImageComposeScene. A model from
 * rememberRecordsScreenModel is read over a mutable record list, and RecordListPane is driven by
 * synthetic clicks and read back as on-screen text. Every scene goes into scenes so that cleanUp
 * can close it. settle must run after each state change and before the model or the texts are
 * read. The rename test calls renameRecordResultFile with a references callback bound to a session
 * lease, then checks both the files in temp and the stored record.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.session.UserProfile
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.time.AppDateTimeFormats
import java.time.LocalDate
import java.time.ZoneId
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The rules the records screen rests on: paging, grouping by date, multi-delete, rename of result references. */
class RecordsScreenStateTest {
    /**
     * The same zone builds today and every instant from at, so a record made at(today, h) falls on
     * today's date for the pane's grouping.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    /**
     * Holds the image files of the rename test; cleanUp deletes it after each test.
     */
    private val temp = createTempDirectory("txgj-records-screen-")
    /**
     * Collects every scene a test creates, so each one is closed even when an assertion fails
     * partway.
     */
    private val scenes = mutableListOf<ImageComposeScene>()

    @AfterTest
    fun cleanUp() {
        scenes.forEach(ImageComposeScene::close)
        temp.toFile().deleteRecursively()
    }

    /**
     * For example, at(today, 10) is 10:00 local time today, turned into an Instant in the system
     * zone.
     */
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(zone).toInstant()

    /**
     * Builds a 520×1000 pane with no search query and no selection. hasAnyRecords follows records,
     * and totalRecordCount defaults to the list size unless a test passes a larger total.
     */
    private fun listScene(
        records: List<ProcessingRecord>,
        totalRecordCount: Int = records.size,
        canLoadMore: Boolean = false,
        onLoadMore: () -> Unit = {},
        onDelete: (Set<Long>) -> Unit = {},
    ) = ImageComposeScene(520, 1000) {
        MaterialTheme {
            RecordListPane(
                records = records,
                totalRecordCount = totalRecordCount,
                hasAnyRecords = records.isNotEmpty(),
                searchQuery = "",
                selectedRecordId = null,
                onRecordSelected = {},
                canLoadMore = canLoadMore,
                onLoadMore = onLoadMore,
                onDeleteSelectedRecords = onDelete,
                compact = false,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }.also { scenes += it; it.settle() }

    @Test
    fun `the list pages thirty root records at a time and keeps the page within the count`() {
        // Noon today, so subtracting at most 70 seconds keeps every record on today's date.
        val now = at(today, 12)
        // Id 1 is made one second before now and id 70 seventy seconds before, so newest-first
        // order is ids 1 to 70.
        val roots = (1..70L).map { record(id = it, createdAt = now.minusSeconds(it)) }
        // This child of batch 1 is newer than every root, yet it must not take a row or count
        // toward the seventy.
        val child = record(id = 100, parentBatchId = 1, createdAt = now)
        // Both are snapshot state, so reassigning them later recomposes the scene and rebuilds the
        // model.
        var records by mutableStateOf(roots + child)
        var selectedId by mutableStateOf<Long?>(null)
        val state = RecordsScreenState()
        lateinit var model: RecordsScreenModel
        // model is reassigned on each composition, so reading it after settle sees the latest
        // recomposition.
        scenes += ImageComposeScene(100, 100) { model = rememberRecordsScreenModel(records, selectedId, state) }
            .also { it.settle() }
        val scene = scenes.last()

        // Newest first; a batch item is no row of its own.
        assertEquals((1..30L).toList(), model.displayRecords.map { it.id })
        // Only the 70 roots are counted; the child is left out.
        assertEquals(70, model.rootRecordCount)
        assertTrue(model.canLoadMore)

        // Each loadMore grows the page by thirty, from 30 to 60 and then from 60 to 70, where the
        // root count caps it.
        state.loadMore()
        scene.settle()
        assertEquals(60, model.displayRecords.size)
        state.loadMore()
        scene.settle()
        assertEquals(70, model.displayRecords.size)
        assertFalse(model.canLoadMore)

        // A selection beyond the page is kept; an item selects its batch row.
        selectedId = 100
        scene.settle()
        // The detail shows the child itself, while the list highlights the batch row it belongs
        // to, id 1.
        assertEquals(100, model.detailRecord?.id)
        assertEquals(1L, model.selectedListRecordId)

        // Fewer records clamp the page to the count; one page or less resets it to thirty.
        records = roots.take(45)
        // The limit stood at 70; with 45 roots it drops to the count, 45, and not back to thirty,
        // since 45 is more than one page.
        state.reconcilePageLimit(45)
        scene.settle()
        assertEquals(45, state.pageLimit)
        assertFalse(model.canLoadMore)
        // Twenty fits in one page, so the limit returns to the default of thirty rather than
        // becoming 20.
        state.reconcilePageLimit(20)
        assertEquals(30, state.pageLimit)
    }

    @Test
    fun `rows are grouped under today, yesterday and older dates with a load-more button`() {
        // Three days back, so this record gets a date heading of its own instead of today or
        // yesterday.
        val older = today.minusDays(3)
        var loadMoreClicks = 0
        val scene = listScene(
            records = listOf(
                record(id = 1, featureId = "r1", createdAt = at(today, 10)),
                record(id = 2, featureId = "r2", createdAt = at(today, 9)),
                record(id = 3, featureId = "r3", createdAt = at(today.minusDays(1), 9)),
                record(id = 4, featureId = "r4", createdAt = at(older, 9)),
            ),
            totalRecordCount = 10,
            canLoadMore = true,
            onLoadMore = { loadMoreClicks++ },
        )
        // Formatted with the same AppDateTimeFormats.date the heading is expected to use.
        val olderLabel = older.format(AppDateTimeFormats.date)
        // Limits the screen texts to the headings and the feature names, leaving out the pane's
        // other labels.
        val wanted = setOf("今天", "昨天", olderLabel, "r1", "r2", "r3", "r4")

        // texts sorts by top edge, so this checks that each heading sits above its rows: today
        // over r1 and r2, yesterday over r3, the older date over r4.
        assertEquals(listOf("今天", "r1", "r2", "昨天", "r3", olderLabel, "r4"), scene.texts().filter { it in wanted })
        // The button label carries the shown and total counts, 4 of 10, taken from records.size
        // and totalRecordCount.
        scene.clickText("加载更多（4/10）")
        assertEquals(1, loadMoreClicks)
    }

    @Test
    fun `several records are selected from the header bar and deleted after confirmation`() {
        val deleted = mutableListOf<Set<Long>>()
        // The records are made at 11, 10 and 9 o'clock today.
        val scene = listScene(
            records = (1..3L).map { record(id = it, featureId = "r$it", createdAt = at(today, 12 - it.toInt())) },
            onDelete = { deleted += it },
        )

        // Entering multi-select shows a selection header that starts at zero.
        scene.clickText("多选")
        assertTrue("已选 0 条" in scene.texts())
        scene.clickText("全选")
        assertTrue("已选 3 条" in scene.texts())
        // The delete control is found by content description instead of by text.
        scene.clickDescribed("删除所选记录")
        assertTrue("删除 3 条记录及其缓存，已保存文件不受影响。" in scene.texts())
        // Clicking the dialog's confirm button hands all three ids to onDelete in a single set.
        scene.clickText("删除")

        assertEquals(listOf(setOf(1L, 2L, 3L)), deleted)
        // After the delete, multi-select ends and the count header disappears.
        assertTrue(scene.texts().none { it.startsWith("已选") })
    }

    @Test
    fun `renaming a saved result updates its records and rolls back when the login changed`() = runBlocking {
        // Matches the userId signed in below, so createRecord's expected owner agrees with the
        // service's owner provider.
        val owner = 7L
        val sessionService = SessionService(MemoryCredentialStore())
        sessionService.saveLogin(UserProfile(token = "t", userId = owner))
        // The lease is taken while signed in; the logout further down is what makes the last
        // rename fail.
        val lease = sessionService.captureAuthenticatedSessionLease()
        // The owner is read from the live session on each call, not fixed at 7.
        val service = newRecordService { sessionService.observeSession().value.ownerUserId }
        val original = temp.resolve("photo.png").also { it.writeText("o") }
        val result = temp.resolve("photo_txgj.png").also { it.writeText("r") }
        val created = service.createRecord(record(original = original, processed = result), owner)
        // The screen's wiring: the lease taken when it composed guards every rename.
        val updateReferences: suspend (java.nio.file.Path, java.nio.file.Path) -> Unit = { from, to ->
            renameResultReferences(lease, sessionService, service, from, to)
        }

        val renamed = temp.resolve("holiday.png")
        // Moves the file, then has updateReferences rewrite the record's result path.
        renameRecordResultFile(result, renamed, listOf(original), updateReferences)
        assertTrue(renamed.exists())
        assertFalse(result.exists())
        // The result path follows the move, and the original path is unchanged.
        assertEquals(renamed, service.getRecord(created.id, owner)!!.processedFilePath)
        assertEquals(original, service.getRecord(created.id, owner)!!.originalFilePath)

        // The original image and unsaved workbench results are never renamed.
        val refusedOriginal = assertFailsWith<IllegalStateException> {
            // The original image as a source is refused with its own message, before any
            // references are rewritten.
            renameRecordResultFile(original, temp.resolve("x.png"), listOf(original), updateReferences)
        }
        assertEquals("不能重命名或移除原始图片", refusedOriginal.message)
        // A path inside the owner's workbench results directory counts as an unsaved result; this
        // file is never created.
        val workbenchResult = DesktopAppPaths.workbenchResultsDirectory(owner).resolve("r.png")
        val refusedWorkbench = assertFailsWith<IllegalStateException> {
            renameRecordResultFile(workbenchResult, workbenchResult.resolveSibling("s.png"), listOf(original), updateReferences)
        }
        assertEquals("请先保存结果，再操作文件", refusedWorkbench.message)

        // After a logout the record update is refused and the file gets its old name back.
        sessionService.logout()
        // After logout the references update fails, so renameRecordResultFile moves the file back
        // and throws.
        val failed = assertFailsWith<IllegalStateException> {
            renameRecordResultFile(renamed, temp.resolve("later.png"), listOf(original), updateReferences)
        }
        assertTrue(failed.message!!.startsWith("记录更新失败，已恢复原文件名"))
        // The file is back under its previous name and the target was never left behind.
        assertTrue(renamed.exists())
        assertFalse(temp.resolve("later.png").exists())
    }
}
