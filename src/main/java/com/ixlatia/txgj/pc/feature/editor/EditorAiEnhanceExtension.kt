/*
 * Turns the open editor document into a cloud HD restore task and brings the finished image back
 * as a new layer. execute writes the flattened pixels to a temporary request directory as a PNG,
 * submits them through the workbench execution service, and learns the processing record's id
 * either from a partial result or from the final submission. It then copies the source into the
 * record's cache and polls the record until a result file exists, calling repairCloudRecordResult
 * between polls. sessionGuard.ensureCurrent is called between steps so that work stops if the
 * signed-in session changes. prepareEditorAiEnhancement builds the guard and context, runs the
 * extension and packages the outcome.
 */
package com.ixlatia.txgj.pc.feature.editor

import com.ixlatia.txgj.editor.EditorExtensionContext
import com.ixlatia.txgj.editor.EditorExtensionResult
import com.ixlatia.txgj.editor.EditorImageFormat
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.editor.EditorSnapshot
import com.ixlatia.txgj.editor.decodeEditorImage
import com.ixlatia.txgj.editor.encodeEditorImage
import com.ixlatia.txgj.editor.resizeEditorImage
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSessionGuard
import com.ixlatia.txgj.pc.feature.records.CloudRecordRepairOutcome
import com.ixlatia.txgj.pc.feature.records.repairCloudRecordResult
import com.ixlatia.txgj.pc.feature.support.CloudResultCache
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlin.time.TimeSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Runs HD restore through the cloud image workflow and returns its result as an image layer. */
internal class EditorAiEnhanceExtension(
    private val workbench: WorkbenchDependencies,
    private val records: RecordsDependencies,
    private val sessionGuard: ImageWorkbenchSessionGuard,
    private val onProgress: (String) -> Unit,
    private val onRecordCreated: (Long) -> Unit,
) {
    private val id = "txgj.host.hd_restore"
    private val displayName = "高清修复"

    /**
     * execute requires this check to pass, so a document without "add_image" support fails before
     * any file is written.
     */
    fun isAvailable(snapshot: EditorSnapshot): Boolean {
        return snapshot.hasDocument && snapshot.supports("add_image")
    }

    /**
     * The local flags below are read only by the finally block, which decides from them whether
     * the request directory is deleted.
     */
    suspend fun execute(context: EditorExtensionContext): EditorExtensionResult.Image {
        require(isAvailable(context.snapshot)) { "当前文档不支持添加结果图层" }
        sessionGuard.ensureCurrent()
        // The lease is taken once here and reused for the wallet refresh after cloud submission;
        // with no lease the call fails before any work starts.
        val lease = sessionGuard.authenticatedSessionLease
            ?: throw IllegalArgumentException("高清修复需要登录")
        var requestDirectory: Path? = null
        var recordId: Long? = null
        var reportedRecordId: Long? = null
        // This becomes true just before process is called, so an exception thrown from inside
        // process still counts as submitted and keeps the directory.
        var submitted = false
        // This is set only after process returns, so it stays false if process throws.
        var recordMissing = false
        // This is never reset, so the directory is also deleted after a successful return, once
        // the source has been adopted into the record.
        var resultPending = false

        // Both partial results and the final submission can carry the same id. Only a change from
        // the last reported id triggers onRecordCreated, so id 42 seen twice reports once.
        fun recordCreated(createdId: Long) {
            recordId = createdId
            if (reportedRecordId != createdId) {
                reportedRecordId = createdId
                onRecordCreated(createdId)
            }
        }

        try {
            onProgress("正在准备高清修复图片")
            // This creates the owner's results directory if needed, then a fresh "editor-ai-"
            // subdirectory inside it. The composite is written there as a PNG, and the directory
            // path is recorded before the write so cleanup can find it if the write fails.
            val source = withContext(Dispatchers.IO) {
                val results = DesktopAppPaths.workbenchResultsDirectory(sessionGuard.ownerUserId)
                Files.createDirectories(results)
                val directory = Files.createTempDirectory(results, "editor-ai-").also { requestDirectory = it }
                val sourceFile = directory.resolve("editor-source.png")
                Files.write(
                    sourceFile,
                    encodeEditorImage(context.compositePixels, EditorImageFormat.Png),
                )
                sourceFile.toFile()
            }
            sessionGuard.ensureCurrent()
            submitted = true
            val submission = workbench.executionService.process(
                ImageWorkbenchProcessRequest(
                    feature = AppFeature.HD_RESTORE,
                    sourceFiles = listOf(source),
                    cropSession = ImageWorkbenchCropSession(listOf(source)),
                    outputDirectory = requireNotNull(requestDirectory).resolve("output").toFile(),
                    outputNamePrefix = "",
                    outputNameSuffix = "",
                    plan = ImageWorkbenchProcessPlan.CloudAiTaskPlan(
                        featureCode = AppFeature.HD_RESTORE.code,
                        kind = ImageWorkbenchCloudAiTaskKind.SingleImage,
                    ),
                    recordOwnerUserId = sessionGuard.ownerUserId,
                    authenticatedToken = sessionGuard.authenticatedToken,
                    ensureSessionCurrent = sessionGuard::ensureCurrent,
                    onProgress = { progress ->
                        onProgress(progress.currentFileName ?: "正在进行高清修复")
                    },
                    onPartialResult = { partial ->
                        partial.recordId?.let { recordCreated(it) }
                    },
                    onCloudTaskSubmitted = {
                        workbench.scoreService.refreshWalletAfterCloudSubmission(lease)
                    },
                ),
            )
            sessionGuard.ensureCurrent()
            // recordMissing is computed before the failed-files check. A failed submission without
            // a record therefore deletes the directory, while one with a record keeps it.
            submission.recordId?.let { createdId -> recordCreated(createdId) }
            recordMissing = recordId == null
            // Only the first failed file's reason becomes the error message.
            check(submission.failedFiles.isEmpty()) { submission.failedFiles.first().reason }
            val createdRecordId = checkNotNull(recordId) { "云端未返回处理记录，请检查处理记录后再操作" }
            // Example: if the submission returns record 42 but this step throws, the flags are
            // submitted=true, recordMissing=false and resultPending=false, so the directory is
            // kept.
            adoptSourceIntoRecord(createdRecordId, source)
            resultPending = true
            val resultFile = awaitResult(createdRecordId)
            sessionGuard.ensureCurrent()
            onProgress("高清修复完成，正在准备结果图层")
            val resultPixels = withContext(Dispatchers.IO) {
                val length = resultFile.length()
                // The accepted size is 1 to 536,870,912 bytes (512 MiB), which rejects an empty
                // download before it is decoded.
                check(length in 1L..MAX_IMPORTED_CLOUD_RESULT_BYTES) { "高清修复结果为空或超出图片大小限制" }
                // The result is scaled to the document's width and height so the layer placed at
                // 0,0 covers the whole canvas.
                resizeEditorImage(decodeEditorImage(resultFile.readBytes()), context.snapshot.width, context.snapshot.height)
            }
            sessionGuard.ensureCurrent()
            return EditorExtensionResult.Image(resultPixels, "高清修复", 0, 0)
        } finally {
            // Keep the request directory only while a submitted task may still depend on it.
            if (!submitted || recordMissing || resultPending) {
                // NonCancellable lets the deletion finish even when the coroutine is cancelled,
                // and runCatching keeps a deletion error from replacing the original exception.
                withContext(Dispatchers.IO + NonCancellable) {
                    requestDirectory?.let { directory ->
                        runCatching { DesktopFileManager.deleteTreeIfExists(directory) }
                    }
                }
            }
        }
    }

    /**
     * This copies the source into the record's own cache directory and points originalFilePath at
     * the copy, so the record stops depending on the temporary request directory; processedFilePath
     * stays free for the cloud result.
     */
    private suspend fun adoptSourceIntoRecord(recordId: Long, source: File) {
        sessionGuard.ensureCurrent()
        // This first read is needed only to locate the record's cache directory.
        val latest = records.recordService.getRecord(recordId, sessionGuard.ownerUserId)
            ?: throw IllegalStateException("处理记录已删除，无法继续准备编辑结果")
        val adoptedSource = withContext(Dispatchers.IO) {
            val directory = CloudResultCache.directory(latest)
            Files.createDirectories(directory)
            val target = directory.resolve("editor-source.png")
            Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING)
            target
        }
        sessionGuard.ensureCurrent()
        // The record is read again after the copy, and the replacement is built from this later
        // state rather than the one read before the IO step. Only originalFilePath is changed.
        val current = records.recordService.getRecord(recordId, sessionGuard.ownerUserId)
            ?: throw IllegalStateException("处理记录已删除，无法继续准备编辑结果")
        val updated = current.copy(originalFilePath = adoptedSource)
        records.recordService.replaceRecord(updated, sessionGuard.ownerUserId)
        sessionGuard.ensureCurrent()
    }

    /**
     * The loop polls for up to 900,000 ms (15 minutes), sleeping 3,000 ms between rounds. Each
     * round checks for a finished file, stops on Failed or Canceled, asks repairCloudRecordResult
     * to advance the record, then re-reads and checks again. A DownloadFailed outcome ends the
     * wait early.
     */
    private suspend fun awaitResult(recordId: Long): File {
        val started = TimeSource.Monotonic.markNow()
        val lease = sessionGuard.authenticatedSessionLease
            ?: throw IllegalArgumentException("Required value was null.")
        while (started.elapsedNow().inWholeMilliseconds < RESULT_WAIT_TIMEOUT_MILLIS) {
            currentCoroutineContext().ensureActive()
            sessionGuard.ensureCurrent()
            var record = records.recordService.getRecord(recordId, sessionGuard.ownerUserId)
                ?: throw IllegalStateException("处理记录已删除，已停止等待")
            completedFile(record)?.let { return it }
            if (record.status == RecordStatus.Failed || record.status == RecordStatus.Canceled) {
                // A null or blank error message falls back to a generic message pointing to the
                // records list.
                throw IllegalStateException(record.errorMessage?.takeIf { it.isNotBlank() } ?: "高清修复未完成，请查看处理记录")
            }
            onProgress("高清修复正在云端处理，可继续编辑图片")
            val repairOutcome = repairCloudRecordResult(
                records.recordService,
                records.cloudImageTaskGateway,
                records.fileTransferGateway,
                record,
                workbench.sessionService,
                lease,
            )
            sessionGuard.ensureCurrent()
            // repairCloudRecordResult may have updated the record, so it is read again before the
            // second completion check.
            record = records.recordService.getRecord(recordId, sessionGuard.ownerUserId)
                ?: throw IllegalStateException("处理记录已删除，已停止等待")
            completedFile(record)?.let { return it }
            // This is checked only after the re-read, so a file that became available in the same
            // round still wins.
            if (repairOutcome == CloudRecordRepairOutcome.DownloadFailed) {
                throw IllegalStateException("高清修复已提交，但结果下载失败；可在处理记录中重试下载，无需再次提交")
            }
            delay(RESULT_POLL_INTERVAL_MILLIS)
        }
        throw IllegalStateException("等待高清修复结果超时；任务保留在处理记录中，请稍后查看，无需再次提交")
    }

    /**
     * This returns a file only when the status is Success and processedFilePath is an existing
     * regular file. A Success record whose file is missing gives null, so polling continues.
     */
    private fun completedFile(record: ProcessingRecord): File? {
        val path = record.processedFilePath
            ?.takeIf { record.status == RecordStatus.Success && Files.isRegularFile(it) }
        return path?.toFile()
    }

    private companion object {
        /**
         * This is 512 × 1024 × 1024 = 536,870,912 bytes.
         */
        const val MAX_IMPORTED_CLOUD_RESULT_BYTES = 512L * 1024 * 1024
        const val RESULT_WAIT_TIMEOUT_MILLIS = 900_000L
        const val RESULT_POLL_INTERVAL_MILLIS = 3_000L
    }
}

/**
 * Captures the active document and runs HD restore on it for a signed-in session; the result is
 * kept with its context until it is placed.
 */
internal suspend fun prepareEditorAiEnhancement(
    session: EditorSession,
    dependencies: WorkbenchDependencies,
    records: RecordsDependencies,
    onProgress: (String) -> Unit,
): EditorAiPreparedResult {
    // This captures a guard from the session value current at call time. A null guard means there
    // is no signed-in session.
    val sessionGuard = ImageWorkbenchSessionGuard.capture(
        dependencies.sessionService.observeSession().value,
        dependencies.sessionService,
        true,
    ) ?: throw IllegalArgumentException("高清修复需要登录")
    val context = session.captureExtensionContext()
    // On a successful return this always holds a real id, because execute calls recordCreated
    // before checkNotNull can pass, and the last reported id equals the id used.
    var recordId = 0L
    val result = EditorAiEnhanceExtension(dependencies, records, sessionGuard, onProgress) { recordId = it }
        .execute(context)
    return EditorAiPreparedResult(context, result, recordId, sessionGuard)
}
