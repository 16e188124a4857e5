/*
 * Stores processing records in the SQL database per signed-in user and publishes that user's
 * records through a StateFlow. Each read and most writes first resolve an owner through
 * ownedUserIdOrNull, which checks the caller's expected owner against the provider and, once per
 * instance, assigns unowned rows to that owner. Writes run on the IO dispatcher under one mutex
 * and end with a reload that republishes the list only if the same user is still signed in.
 * createRecordWithChildren inserts a batch and its items in one transaction, and deletes the
 * committed parent again if the session changes or the caller is cancelled afterwards.
 * clearUserData removes a user's rows and cache directories, refusing paths that pass through
 * symbolic links or into another account's namespace.
 */
package com.ixlatia.txgj.pc.foundation.database.record

import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.foundation.database.ProcessingRecordQueries
import com.ixlatia.txgj.pc.foundation.database.TxgjPcDatabase
import com.ixlatia.txgj.pc.foundation.database.immediateTransaction
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ownerUserIdProvider is read on every owner check; any value of zero or below means nobody is
 * signed in.
 */
class DesktopRecordService(
    private val database: TxgjPcDatabase,
    private val ownerUserIdProvider: () -> Long,
) : RecordService {
    private val queries: ProcessingRecordQueries = database.processingRecordQueries
    /**
     * Guards legacyRecordsAssigned, because getRecord and getBatchItems reach
     * assignLegacyRecordsIfNeeded without holding recordMutationMutex.
     */
    private val legacyAssignmentLock = Any()
    /**
     * Serializes every write with its reload, so one write's republish of records cannot
     * interleave with another write.
     */
    private val recordMutationMutex = Mutex()

    /**
     * Once set, assignUnownedRecordsToUser is not run again by this instance, even after a
     * different user signs in.
     */
    private var legacyRecordsAssigned = false

    /**
     * Holds only rows of the owner that was current when it was last loaded; refresh empties it
     * before loading.
     */
    private val records = MutableStateFlow<List<ProcessingRecord>>(emptyList())

    override fun observeRecords(): StateFlow<List<ProcessingRecord>> = records.asStateFlow()

    override suspend fun getRecord(
        id: Long,
        expectedOwnerUserId: Long?,
    ): ProcessingRecord? = withContext(Dispatchers.IO) {
        // A null owner (expected owner 0, or nobody signed in) returns null without querying.
        val ownerUserId = ownedUserIdOrNull(expectedOwnerUserId) ?: return@withContext null
        queries.selectById(id, ownerUserId, ::mapRecord).executeAsOneOrNull()
    }

    override suspend fun getBatchItems(
        parentBatchId: Long,
        expectedOwnerUserId: Long?,
    ): List<ProcessingRecord> = withContext(Dispatchers.IO) {
        val ownerUserId = ownedUserIdOrNull(expectedOwnerUserId) ?: return@withContext emptyList()
        // Rows linked through parent_batch_id take precedence; inference runs only when no linked
        // rows exist.
        val linked = queries.selectByParentBatchId(parentBatchId, ownerUserId, ::mapRecord).executeAsList()
        if (linked.isNotEmpty()) return@withContext linked

        val batch = queries.selectById(parentBatchId, ownerUserId, ::mapRecord)
            .executeAsOneOrNull()
            ?: return@withContext emptyList()
        // Only Batch records have items, so an Item id yields an empty list.
        if (batch.kind != RecordKind.Batch) return@withContext emptyList()
        inferLegacyBatchItems(batch, loadOwnedRecords(ownerUserId))
    }

    override suspend fun createRecord(
        record: ProcessingRecord,
        expectedOwnerUserId: Long?,
    ): ProcessingRecord = withContext(Dispatchers.IO) {
        recordMutationMutex.withLock {
            // With no resolved owner, the input record is returned as given, with its original id,
            // and nothing is written.
            val ownerUserId = ownedUserIdOrNull(expectedOwnerUserId) ?: return@withContext record
            val created = database.transactionWithResult {
                insertRecord(record, ownerUserId)
            }
            reloadRecords(ownerUserId)
            created
        }
    }

    override suspend fun createRecordWithChildren(
        record: ProcessingRecord,
        children: List<ProcessingRecord>,
        expectedOwnerUserId: Long?,
        ensureSessionCurrent: suspend () -> Unit,
    ): ProcessingRecord {
        // Ids must be 0 because real ids come from lastInsertedId, and each child receives the
        // parent's new id.
        require(record.id == 0L && children.all { it.id == 0L }) { "批量创建仅接受新记录" }
        require(children.isEmpty() || record.kind == RecordKind.Batch) { "子记录需要批次父记录" }
        // Captured so checks inside the IO block and the transaction see cancellation of the
        // caller's own job.
        val callerContext = currentCoroutineContext()
        // Set only after the transaction commits; the catch block uses it to decide whether a
        // compensating delete is needed.
        var committedRecord: ProcessingRecord? = null
        try {
            ensureSessionCurrent()
            val created = withContext(Dispatchers.IO) {
                recordMutationMutex.withLock {
                    // Returns from withLock only, so an unowned record still goes through the
                    // session checks below.
                    val ownerUserId = ownedUserIdOrNull(expectedOwnerUserId) ?: return@withLock record
                    val (persisted, reloaded) = database.transactionWithResult {
                        // Checked before the parent, before each child and after loading, so a
                        // logout or cancellation mid-transaction throws before commit; with three
                        // children the check runs five times.
                        ensureWriteCurrent(callerContext, ownerUserId)
                        val parent = insertRecord(record, ownerUserId)
                        children.forEach { child ->
                            ensureWriteCurrent(callerContext, ownerUserId)
                            insertRecord(child.copy(parentBatchId = parent.id), ownerUserId)
                        }
                        // Loaded inside the transaction so the published list matches exactly what
                        // was committed.
                        val ownedRecords = loadOwnedRecords(ownerUserId)
                        ensureWriteCurrent(callerContext, ownerUserId)
                        parent to ownedRecords
                    }
                    committedRecord = persisted
                    if (currentOwnerUserIdOrNull() == ownerUserId) {
                        records.value = reloaded
                    }
                    persisted
                }
            }
            // These post-commit checks throw into the catch block, which then deletes the parent
            // that was just committed.
            ensureSessionCurrent()
            callerContext.ensureActive()
            return created
        } catch (error: Throwable) {
            val persisted = committedRecord
            if (persisted != null) {
                try {
                    // NonCancellable lets the compensating delete run even when the error is the
                    // caller's cancellation; the mutex is taken again because the earlier lock was
                    // released.
                    withContext(Dispatchers.IO + NonCancellable) {
                        recordMutationMutex.withLock {
                            database.transaction {
                                // Uses the owner stored on the committed record, since the
                                // provider may now report someone else.
                                queries.deleteById(persisted.id, persisted.id, persisted.ownerUserId)
                            }
                            reloadRecords(persisted.ownerUserId)
                        }
                    }
                } catch (rollbackError: Throwable) {
                    // A failed rollback is attached to the original error, which is still the one
                    // rethrown.
                    error.addSuppressed(rollbackError)
                }
            }
            throw error
        }
    }

    /**
     * Throws CancellationException, so an owner switch surfaces to coroutine code the same way as
     * cancellation.
     */
    private fun ensureWriteCurrent(callerContext: CoroutineContext, ownerUserId: Long) {
        callerContext.ensureActive()
        val active = currentOwnerUserIdOrNull()
        if (active != ownerUserId) throw CancellationException("登录状态已变化，请重试")
    }

    /**
     * The ownerUserId argument overrides record.ownerUserId; the returned copy takes its id from
     * lastInsertedId, read straight after the insert inside the caller's transaction.
     */
    private fun insertRecord(
        record: ProcessingRecord,
        ownerUserId: Long,
    ): ProcessingRecord {
        // Enums are stored by name and paths as strings; mapRecord converts them back.
        queries.insertRecord(
            parent_batch_id = record.parentBatchId,
            owner_user_id = ownerUserId,
            kind = record.kind.name,
            feature_id = record.featureId,
            product_id = record.productId.toLong(),
            original_file_path = record.originalFilePath?.toString(),
            processed_file_path = record.processedFilePath?.toString(),
            status = record.status.name,
            error_message = record.errorMessage,
            created_at = record.createdAt.toEpochMilli(),
        )
        return record.copy(
            id = queries.lastInsertedId().executeAsOne(),
            ownerUserId = ownerUserId,
        )
    }

    override suspend fun replaceRecord(
        record: ProcessingRecord,
        expectedOwnerUserId: Long?,
    ) {
        withContext(Dispatchers.IO) {
            recordMutationMutex.withLock {
                // The row is addressed by record.id together with the resolved owner, not
                // record.ownerUserId.
                val ownerUserId = ownedUserIdOrNull(expectedOwnerUserId) ?: return@withLock
                replaceOwnedRecord(record, ownerUserId)
                reloadRecords(ownerUserId)
            }
        }
    }

    override suspend fun renameResultFileReferences(
        source: Path,
        target: Path,
        expectedOwnerUserId: Long,
    ) {
        // Unlike the other methods, this owner is not compared with the provider; it only has to
        // be positive.
        require(expectedOwnerUserId > 0L) { "重命名记录需要有效用户 ID" }
        // Both paths are made absolute and normalized before string comparison, so with working
        // directory /w the source "out/./x.png" is matched as "/w/out/x.png".
        val sourcePath = source.toAbsolutePath().normalize()
        val targetPath = target.toAbsolutePath().normalize()
        // NonCancellable keeps caller cancellation from cutting short the two updates and the
        // reload.
        withContext(NonCancellable) {
            withContext(Dispatchers.IO) {
                recordMutationMutex.withLock {
                    // The original and processed path columns are updated in one immediate
                    // transaction.
                    database.immediateTransaction {
                        queries.updateResultFileReferences(
                            originalFilePath = targetPath.toString(),
                            sourcePath = sourcePath.toString(),
                            ownerUserId = expectedOwnerUserId,
                        )
                        queries.updateProcessedResultFileReferences(
                            processedFilePath = targetPath.toString(),
                            sourcePath = sourcePath.toString(),
                            ownerUserId = expectedOwnerUserId,
                        )
                    }
                    reloadRecords(expectedOwnerUserId)
                }
            }
        }
    }

    private fun replaceOwnedRecord(
        record: ProcessingRecord,
        ownerUserId: Long,
    ) {
        queries.replaceRecord(
            parent_batch_id = record.parentBatchId,
            kind = record.kind.name,
            feature_id = record.featureId,
            product_id = record.productId.toLong(),
            original_file_path = record.originalFilePath?.toString(),
            processed_file_path = record.processedFilePath?.toString(),
            status = record.status.name,
            error_message = record.errorMessage,
            created_at = record.createdAt.toEpochMilli(),
            id = record.id,
            owner_user_id = ownerUserId,
        )
    }

    override suspend fun deleteRecord(id: Long) {
        withContext(Dispatchers.IO) {
            recordMutationMutex.withLock {
                // No expected owner is passed, so this acts for whoever is signed in and does
                // nothing when nobody is.
                val ownerUserId = ownedUserIdOrNull() ?: return@withLock
                queries.deleteById(id, id, ownerUserId)
                reloadRecords(ownerUserId)
            }
        }
    }

    /** 清理指定用户的处理记录与缓存文件。 */
    suspend fun clearUserData(ownerUserId: Long) {
        withContext(Dispatchers.IO) {
            recordMutationMutex.withLock {
                database.immediateTransaction {
                    // Rows are read before deletion because their stored paths decide which cache
                    // entries are removed.
                    val ownedRecords = loadOwnedRecords(ownerUserId)
                    queries.deleteByOwnerUserId(ownerUserId)
                    deleteOwnedCache(ownerUserId, ownedRecords)
                }
                // The visible list is emptied only if the cleared user is still current.
                if (currentOwnerUserIdOrNull() == ownerUserId) records.value = emptyList()
            }
        }
    }

    override suspend fun refresh() {
        // The owner is read before the list is emptied, and results are published only if the same
        // owner, or the same absence, still holds after loading.
        val ownerUserId = currentOwnerUserIdOrNull()
        records.value = emptyList()
        withContext(Dispatchers.IO) {
            recordMutationMutex.withLock {
                val loadedRecords = ownerUserId?.let { owner ->
                    assignLegacyRecordsIfNeeded(owner)
                    loadOwnedRecords(owner)
                }.orEmpty()
                if (currentOwnerUserIdOrNull() == ownerUserId) records.value = loadedRecords
            }
        }
    }

    private fun reloadRecords(ownerUserId: Long) {
        val loadedRecords = loadOwnedRecords(ownerUserId)
        if (currentOwnerUserIdOrNull() == ownerUserId) {
            records.value = loadedRecords
        }
    }

    private fun loadOwnedRecords(ownerUserId: Long): List<ProcessingRecord> = queries.selectAll(
        owner_user_id = ownerUserId,
        mapper = ::mapRecord,
    ).executeAsList()

    private fun deleteOwnedCache(
        ownerUserId: Long,
        ownedRecords: List<ProcessingRecord>,
    ) {
        val cacheRoot = DesktopAppPaths.workbenchResultsDirectory()
        val ownerCacheRoot = DesktopAppPaths.workbenchResultsDirectory(ownerUserId)
        // Tests the root and every ancestor, since a link anywhere there could redirect deletion
        // outside the intended tree.
        check(!hasSymbolicLinkInPath(cacheRoot)) {
            "应用缓存根路径包含符号链接，拒绝越界清理：$cacheRoot"
        }
        // The set drops duplicate paths and always contains the owner's own directory.
        val paths = buildSet {
            add(ownerCacheRoot)
            ownedRecords.forEach { record ->
                record.originalFilePath?.cachePathForOwner(cacheRoot, ownerCacheRoot)?.let(::add)
                record.processedFilePath?.cachePathForOwner(cacheRoot, ownerCacheRoot)?.let(::add)
            }
        }.sortedByDescending(Path::toString)
        // Every path is attempted; failures are collected instead of stopping at the first.
        val failures = paths.mapNotNull { path ->
            try {
                check(!hasSymbolicLinkAncestorWithin(path, cacheRoot)) {
                    "缓存路径包含符号链接，拒绝越界清理：$path"
                }
                DesktopFileManager.deleteTreeIfExists(path)
                null
            } catch (error: Exception) {
                error
            }
        }
        // The first failure is thrown with the rest attached as suppressed exceptions.
        failures.firstOrNull()?.also { primary ->
            failures.drop(1).forEach(primary::addSuppressed)
            throw primary
        }
    }

    /**
     * Returns null for the root itself and for paths outside it, and keeps paths inside the
     * owner's directory. Other paths under the root are kept unless their first segment is
     * "anonymous" or starts with "user-", which throws. With root /c and owner root /c/o: /c/o/x
     * is kept, /c/shared/x is kept, /c/user-9/x throws, /d/x gives null.
     */
    private fun Path.cachePathForOwner(cacheRoot: Path, ownerRoot: Path): Path? {
        val candidate = toAbsolutePath().normalize()
        if (candidate == cacheRoot || !candidate.startsWith(cacheRoot)) return null
        if (candidate.startsWith(ownerRoot)) return candidate
        val namespace = cacheRoot.relativize(candidate).getName(0).toString()
        if (namespace.equals("anonymous", ignoreCase = true) ||
            namespace.startsWith("user-", ignoreCase = true)
        ) {
            throw IllegalStateException("处理记录引用了其他账号的缓存路径，拒绝清理：$candidate")
        }
        return candidate
    }

    /**
     * Walks from the path's parent up to, but not including, the cache root, which
     * deleteOwnedCache checks separately.
     */
    private fun hasSymbolicLinkAncestorWithin(path: Path, cacheRoot: Path): Boolean =
        generateSequence(path.parent) { it.parent }
            .takeWhile { it != cacheRoot && it.startsWith(cacheRoot) }
            .any(Files::isSymbolicLink)

    /**
     * Includes the path itself and every ancestor up to the filesystem root.
     */
    private fun hasSymbolicLinkInPath(path: Path): Boolean =
        generateSequence(path) { it.parent }.any(Files::isSymbolicLink)

    private fun assignLegacyRecordsIfNeeded(ownerUserId: Long) {
        synchronized(legacyAssignmentLock) {
            if (!legacyRecordsAssigned) {
                queries.assignUnownedRecordsToUser(ownerUserId)
                legacyRecordsAssigned = true
            }
        }
    }

    // 旧数据的子项没有父批次关联，按批次 ID 区间及功能、产品推断归属
    private fun inferLegacyBatchItems(
        batch: ProcessingRecord,
        records: List<ProcessingRecord>,
    ): List<ProcessingRecord> {
        // The next newer batch bounds the id range: with batches 10 and 15, unlinked items 11 to
        // 14 with the same feature and product belong to batch 10, and the newest batch has no
        // upper bound.
        val nextBatchId = records.asSequence()
            .filter { it.kind == RecordKind.Batch && it.id > batch.id }
            .minOfOrNull { it.id }
        // Only items whose parentBatchId equals 0 count here; ties in createdAt are ordered by id.
        return records
            .filter { item ->
                item.kind == RecordKind.Item &&
                    item.parentBatchId == 0L &&
                    item.id > batch.id &&
                    (nextBatchId == null || item.id < nextBatchId) &&
                    item.featureId == batch.featureId &&
                    item.productId == batch.productId
            }
            .sortedWith(compareBy<ProcessingRecord> { it.createdAt }.thenBy { it.id })
    }

    /**
     * Unknown kind names map to Item and unknown status names to Failed; blank or invalid paths
     * become null.
     */
    private fun mapRecord(
        id: Long,
        batch_parent_id: Long?,
        owner_user_id: Long,
        item_kind: String,
        feature_id: String,
        product_id: Long,
        original_file_path: String?,
        processed_file_path: String?,
        status: String,
        error_message: String?,
        created_at: Long,
    ): ProcessingRecord = ProcessingRecord(
        id = id,
        parentBatchId = batch_parent_id,
        ownerUserId = owner_user_id,
        kind = RecordKind.entries.firstOrNull { it.name == item_kind } ?: RecordKind.Item,
        featureId = feature_id,
        productId = product_id.toSafeProductId(),
        originalFilePath = original_file_path.toPathOrNull(),
        processedFilePath = processed_file_path.toPathOrNull(),
        status = RecordStatus.entries.firstOrNull { it.name == status } ?: RecordStatus.Failed,
        errorMessage = error_message,
        createdAt = Instant.ofEpochMilli(created_at),
    )

    private fun String?.toPathOrNull(): Path? {
        if (isNullOrBlank()) return null
        return try {
            Path.of(this)
        } catch (e: InvalidPathException) {
            null
        }
    }

    /**
     * Values outside the Int range collapse to 0, e.g. 3000000000 or -1.
     */
    private fun Long.toSafeProductId(): Int = if (this in 0L..Int.MAX_VALUE.toLong()) toInt() else 0

    private fun currentOwnerUserIdOrNull(): Long? = ownerUserIdProvider().takeIf { it > 0L }

    /**
     * A null expected owner acts for the current user, possibly none; 0 yields null without error;
     * a negative value throws IllegalArgumentException; a positive mismatch throws
     * CancellationException. Resolving an owner also triggers the one-time legacy assignment.
     */
    private fun ownedUserIdOrNull(expectedOwnerUserId: Long? = null): Long? {
        require(expectedOwnerUserId == null || expectedOwnerUserId >= 0L) { "记录所属用户 ID 无效" }
        val currentOwner = currentOwnerUserIdOrNull()
        if (expectedOwnerUserId == 0L) return null
        if (expectedOwnerUserId != null && currentOwner != expectedOwnerUserId) {
            throw CancellationException("登录状态已变化，请重试")
        }
        currentOwner?.let(::assignLegacyRecordsIfNeeded)
        return currentOwner
    }

    companion object
}
