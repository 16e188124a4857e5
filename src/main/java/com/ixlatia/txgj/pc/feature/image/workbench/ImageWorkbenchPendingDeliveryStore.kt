/*
 * Saves an unsaved processing result to disk for each account and feature, and brings it back into
 * the workbench. persist turns a delivery into a manifest of absolute paths and writes it as JSON.
 * find reads that manifest back, checks it and wraps it in a lookup. restorePendingDelivery
 * replays a delivery into an ImageWorkbenchState through intents. Each store call runs
 * ensureCurrent before touching the disk, and find runs it again afterwards; file work runs on
 * Dispatchers.IO.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageExportFailure
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Defaults are encoded so every manifest field is on disk, and unknown keys are skipped so a
 * manifest with extra fields still decodes.
 */
private val PendingDeliveryJson = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}

/**
 * Pairs this completion state with the sources and naming settings it came from, ready to hand to
 * persist.
 */
internal fun ImageWorkbenchCompletionState.toPendingDelivery(
    ownerUserId: Long,
    feature: AppFeature,
    sourceFiles: List<File>,
    outputDirectory: File?,
    outputNamePrefix: String,
    outputNameSuffix: String,
): ImageWorkbenchPendingDelivery {
    return ImageWorkbenchPendingDelivery(
        ownerUserId = ownerUserId,
        feature = feature,
        completionState = this,
        sourceFiles = sourceFiles,
        outputDirectory = outputDirectory,
        outputNamePrefix = outputNamePrefix,
        outputNameSuffix = outputNameSuffix,
    )
}

/**
 * Sources go in first, then the output folder and naming, then the completion state. The phase is
 * moved last.
 */
internal fun ImageWorkbenchState.restorePendingDelivery(delivery: ImageWorkbenchPendingDelivery) {
    // Without stored sources, fall back to the sources of the processed files.
    val restoredSources = delivery.sourceFiles.ifEmpty {
        delivery.completionState.result.processedFiles.map { it.sourceFile }
    }
    dispatch(ImageWorkbenchIntent.ReplaceSources(restoredSources, restoredSources.firstOrNull()))
    dispatch(ImageWorkbenchIntent.ChangeOutputDirectory(delivery.outputDirectory))
    dispatch(ImageWorkbenchIntent.ChangeOutputNamePrefix(delivery.outputNamePrefix))
    dispatch(ImageWorkbenchIntent.ChangeOutputNameSuffix(delivery.outputNameSuffix))
    updateCompletionState(delivery.completionState)
    // The run ends in Reviewing, where hasResult is true and isBusy is false, so the restored
    // result waits to be reviewed and saved.
    dispatch(ImageWorkbenchIntent.FinishOutput(phase = ImageWorkbenchPhase.Reviewing))
}

/**
 * Keeps one pending delivery per account and feature as a PendingDeliveryManifest JSON file in the
 * account's workbench folder, so a processed result that is not yet saved survives a restart.
 */
internal object ImageWorkbenchPendingDeliveryStore {
    /**
     * Returns None when no manifest file exists. Returns Invalid when the file cannot be decoded,
     * belongs to another account or feature, or any recorded output file is gone. Otherwise
     * returns Ready.
     */
    suspend fun find(
        ownerUserId: Long,
        feature: AppFeature,
        ensureCurrent: suspend () -> Unit,
    ): ImageWorkbenchPendingDeliveryLookup {
        ensureCurrent()
        val lookup = withContext(Dispatchers.IO) {
            val file = manifestFile(ownerUserId, feature)
            if (!file.isFile) return@withContext ImageWorkbenchPendingDeliveryLookup.None
            // runCatching turns any read or decode failure, such as malformed JSON, into an
            // Invalid result instead of an exception.
            val manifest = runCatching {
                PendingDeliveryJson.decodeFromString(PendingDeliveryManifest.serializer(), file.readText())
            }.getOrElse { return@withContext ImageWorkbenchPendingDeliveryLookup.Invalid("待保存清单无法读取") }
            // The file name uses only the feature code, so two features with the same code but
            // different productId share one file. This check marks the other feature's manifest
            // Invalid.
            if (manifest.ownerUserId != ownerUserId || manifest.featureCode != feature.code || manifest.productId != feature.productId) {
                return@withContext ImageWorkbenchPendingDeliveryLookup.Invalid("待保存清单与当前账号或功能不一致")
            }
            val delivery = manifest.toPendingDelivery(feature, file.parentFile)
            // Only output files are checked, so missing source or preview files still give Ready.
            // An empty processed list also passes.
            if (delivery.completionState.result.processedFiles.any { !it.outputFile.isFile }) {
                ImageWorkbenchPendingDeliveryLookup.Invalid("处理结果文件已丢失")
            } else {
                ImageWorkbenchPendingDeliveryLookup.Ready(delivery)
            }
        }
        // The second check means a lookup is returned only if ensureCurrent also completes after
        // the disk read.
        ensureCurrent()
        return lookup
    }

    /**
     * Throws through error when the completion state has no localBillingClientRecordId, before
     * ensureCurrent runs or the disk is touched.
     */
    suspend fun persist(
        delivery: ImageWorkbenchPendingDelivery,
        ensureCurrent: suspend () -> Unit,
    ) {
        val completion = delivery.completionState
        val result = completion.result
        val manifest = PendingDeliveryManifest(
            ownerUserId = delivery.ownerUserId,
            productId = delivery.feature.productId,
            featureCode = delivery.feature.code,
            clientRecordId = completion.localBillingClientRecordId ?: error("待保存结果缺少计费标识"),
            sourceFiles = delivery.sourceFiles.map { it.absolutePath },
            savedFiles = result.savedFiles.map { it.absolutePath },
            processedFiles = result.processedFiles.map {
                PendingProcessedFile(it.sourceFile.absolutePath, it.outputFile.absolutePath, it.previewFile?.absolutePath, it.suggestedFileName)
            },
            failedFiles = result.failedFiles.map { PendingFailedFile(it.sourceFile.absolutePath, it.reason) },
            recordId = result.recordId,
            sourceCount = completion.sourceCount,
            durationMillis = completion.durationMillis,
            outputDirectory = delivery.outputDirectory?.absolutePath,
            outputNamePrefix = delivery.outputNamePrefix,
            outputNameSuffix = delivery.outputNameSuffix,
        )
        // Runs after the manifest is built and before the disk is touched, so a failing check
        // leaves the existing manifest unchanged.
        ensureCurrent()
        withContext(Dispatchers.IO) {
            // Written beside the target and moved over it, so a crash never leaves half a manifest.
            val target = manifestFile(delivery.ownerUserId, delivery.feature).toPath()
            Files.createDirectories(target.parent)
            // The temporary file sits in the target's own directory, so ATOMIC_MOVE stays within
            // one file system.
            val temporary = Files.createTempFile(target.parent, "pending-", ".tmp")
            Files.writeString(temporary, PendingDeliveryJson.encodeToString(PendingDeliveryManifest.serializer(), manifest))
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    /**
     * Returns without calling ensureCurrent when the completion state has no
     * localBillingOwnerUserId, because the path needs it. Deleting a manifest that does not exist
     * is not an error.
     */
    suspend fun clear(
        feature: AppFeature,
        completionState: ImageWorkbenchCompletionState,
        ensureCurrent: suspend () -> Unit,
    ) {
        val ownerUserId = completionState.localBillingOwnerUserId ?: return
        ensureCurrent()
        withContext(Dispatchers.IO) {
            Files.deleteIfExists(manifestFile(ownerUserId, feature).toPath())
        }
    }

    /**
     * There is one file per account and feature code; for example, code crop gives
     * pending-delivery-crop.json, which a later persist replaces.
     */
    private fun manifestFile(ownerUserId: Long, feature: AppFeature): File =
        DesktopAppPaths.workbenchSessionDirectory(ownerUserId).resolve("pending-delivery-${feature.code}.json").toFile()

    /**
     * The stored owner becomes localBillingOwnerUserId so that clear can later find this file.
     * Working directory example: for output session/run1/out/a.png, walking up through out stops
     * at run1, whose parent is session. If no output exists, the result is null.
     */
    private fun PendingDeliveryManifest.toPendingDelivery(feature: AppFeature, sessionDirectory: File): ImageWorkbenchPendingDelivery {
        val processed = processedFiles.map {
            ImageWorkbenchProcessedFile(File(it.sourceFile), File(it.outputFile), it.previewFile?.let(::File), it.suggestedFileName)
        }
        // The working directory is the result folder under the account folder that holds the outputs.
        val workingDirectory = processed.firstOrNull()?.outputFile?.absoluteFile
            ?.let { output -> generateSequence(output) { it.parentFile }.firstOrNull { it.parentFile == sessionDirectory } }
        return ImageWorkbenchPendingDelivery(
            ownerUserId = ownerUserId,
            feature = feature,
            completionState = ImageWorkbenchCompletionState(
                result = ImageWorkbenchProcessResult(
                    savedFiles = savedFiles.map(::File),
                    failedFiles = failedFiles.map { ImageExportFailure(File(it.sourceFile), it.reason) },
                    recordId = recordId,
                    processedFiles = processed,
                ),
                workingDirectory = workingDirectory,
                sourceCount = sourceCount,
                localBillingClientRecordId = clientRecordId,
                localBillingOwnerUserId = ownerUserId,
                outputDirectory = outputDirectory?.let(::File),
                durationMillis = durationMillis,
            ),
            sourceFiles = sourceFiles.map(::File),
            outputDirectory = outputDirectory?.let(::File),
            outputNamePrefix = outputNamePrefix,
            outputNameSuffix = outputNameSuffix,
        )
    }
}
