/*
 * Copies processed record results from the workbench results directory into a user-chosen folder,
 * and deletes the cached files that records point to. Saving picks a target name from the record's
 * feature, then copies the file through a temporary file or copies the whole directory. Deleting
 * collects the record paths that sit strictly inside the results directory and removes cloud
 * caches through CloudResultCache. It then deletes the remaining paths, deepest first, prunes
 * emptied parent folders and returns every path that could not be removed. All blocking file work
 * runs on Dispatchers.IO.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.feature.image.workbench.export.outputNameTag
import com.ixlatia.txgj.pc.feature.image.workbench.export.workbenchOutputFileName
import com.ixlatia.txgj.pc.feature.image.workbench.export.workbenchPdfPageNumber
import com.ixlatia.txgj.pc.feature.support.CloudResultCache
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Records whose processed path normalizes to the same absolute path as a file share one copy. The
 * first matching record decides its name, and onSaved runs once per matching record with the same
 * saved path. When no record matches, fallbackRecord stands in.
 */
suspend fun saveRecordResultFilesToLocal(
    files: List<File>,
    sourceRecords: List<ProcessingRecord>,
    fallbackRecord: ProcessingRecord,
    localDirectory: Path,
    onSaved: suspend (ProcessingRecord, Path) -> Unit,
) {
    files.forEach { file ->
        val sourcePath = file.toPath().toAbsolutePath().normalize()
        val matchingRecords = sourceRecords.filter { record ->
            record.processedFilePath?.toAbsolutePath()?.normalize() == sourcePath
        }.ifEmpty { listOf(fallbackRecord) }
        val savedPath = saveRecordResultToLocal(sourcePath, localDirectory, matchingRecords.first())

        matchingRecords.forEach { record -> onSaved(record, savedPath) }
    }
}

suspend fun saveRecordResultToLocal(
    source: Path,
    localDirectory: Path,
    record: ProcessingRecord,
): Path = withContext(Dispatchers.IO) {
    currentCoroutineContext().ensureActive()
    // Fails with IllegalStateException before any name is derived or anything is copied.
    check(Files.isDirectory(localDirectory)) { "保存位置不存在或不是文件夹" }
    val sourceIsDirectory = Files.isDirectory(source)
    val targetBaseName = if (sourceIsDirectory) {
        source.fileName?.toString()?.takeIf { it.isNotBlank() } ?: "txgj-result"
    } else {
        // Looks up the feature by product id first and falls back to the feature code. The feature
        // may be null, which leads to the featureId tag, or "processed" when that is blank.
        val feature = AppFeature.findByProductId(record.productId)
            ?: AppFeature.findByCode(record.featureId)
        // An original path that itself lies in the results directory is not used as a naming base.
        // The source is used instead.
        val originalFile = record.originalFilePath?.takeUnless { it.isWorkbenchResultPath() } ?: source
        // CHANGE_FILENAME results and files outside the results directory keep their own file
        // name. The page number is passed only for PDF_TO_IMAGE.
        if (source.isWorkbenchResultPath() && feature != AppFeature.CHANGE_FILENAME) {
            originalFile.toFile().workbenchOutputFileName(
                source.toFile().extension,
                feature?.outputNameTag() ?: record.featureId.takeIf(String::isNotBlank) ?: "processed",
                "",
                "",
                0,
                if (feature == AppFeature.PDF_TO_IMAGE) source.toFile().workbenchPdfPageNumber() else null,
            )
        } else {
            source.fileName.toString()
        }
    }
    val targetPath = DesktopFileManager.nextAvailablePath(localDirectory, targetBaseName)
    if (sourceIsDirectory) {
        DesktopFileManager.copyDirectory(source, targetPath)
    } else {
        // Copy through a temporary file so a cancelled save leaves no partial target behind.
        val temporaryPath = Files.createTempFile(localDirectory, ".txgj-save-", ".tmp")
        try {
            Files.copy(source, temporaryPath, StandardCopyOption.REPLACE_EXISTING)
            currentCoroutineContext().ensureActive()
            // The move has no REPLACE_EXISTING option, so it throws if targetPath exists by then.
            // The finally block also runs after a successful move; the temp file is gone by then,
            // so nothing is deleted.
            Files.move(temporaryPath, targetPath)
        } finally {
            Files.deleteIfExists(temporaryPath)
        }
    }
    targetPath
}

fun Path.isWorkbenchResultPath(): Boolean {
    // The path is normalized, so ".." segments are resolved before the check. Path.startsWith
    // compares whole name elements, not characters.
    val normalized = toAbsolutePath().normalize()
    return normalized.startsWith(DesktopAppPaths.workbenchResultsDirectory())
}

suspend fun deleteRecordCacheFiles(records: Collection<ProcessingRecord>): List<Path> = withContext(Dispatchers.IO) {
    val cacheRoot = DesktopAppPaths.workbenchResultsDirectory()
    val cloudRecords = records.filter { it.hasCloudResultReference }
    val cloudCacheDirectories = cloudRecords.map(CloudResultCache::directory)
    // Paths under a cloud cache directory are skipped because CloudResultCache.delete handles
    // them. Sorting by nameCount in descending order deletes children before their ancestors.
    val paths = records
        .flatMap { record -> cachePathsForDeletion(record, cacheRoot) }
        .filterNot { path -> cloudCacheDirectories.any(path::startsWith) }
        .distinctBy { it.toString() }
        .sortedByDescending { it.nameCount }
    val failures = mutableListOf<Path>()
    cloudRecords.forEach { record ->
        if (runCatching { CloudResultCache.delete(record) }.isFailure) {
            failures.add(CloudResultCache.directory(record))
        }
    }
    paths.forEach { path ->
        if (runCatching { deleteCachePath(path, cacheRoot) }.isFailure) {
            failures.add(path)
        }
    }
    failures
}

suspend fun openDesktopPath(path: Path) = withContext(Dispatchers.IO) {
    DesktopFileManager.open(path.toFile()).getOrThrow()
}

private fun cachePathsForDeletion(record: ProcessingRecord, cacheRoot: Path): List<Path> =
    listOfNotNull(
        record.originalFilePath?.let { cachePathWithin(it, cacheRoot) },
        record.processedFilePath?.let { cachePathWithin(it, cacheRoot) },
    )

private fun cachePathWithin(path: Path, cacheRoot: Path): Path? {
    val normalized = path.toAbsolutePath().normalize()
    // Excludes the root itself, so a record pointing at the root can never remove the whole cache.
    return normalized.takeIf { it != cacheRoot && it.startsWith(cacheRoot) }
}

private fun deleteCachePath(path: Path, cacheRoot: Path) {
    // If an ancestor inside the root is a symbolic link, the path is skipped. It is not reported
    // as a failure.
    if (hasSymbolicLinkAncestorWithin(path, cacheRoot)) return
    DesktopFileManager.deleteTreeIfExists(path)
    deleteEmptyParents(path.parent, cacheRoot)
}

// Checks only the ancestors strictly inside the cache root.
private fun hasSymbolicLinkAncestorWithin(path: Path, cacheRoot: Path): Boolean =
    generateSequence(path.parent) { it.parent }
        .takeWhile { it != cacheRoot && it.startsWith(cacheRoot) }
        .any { Files.isSymbolicLink(it) }

private fun deleteEmptyParents(start: Path?, cacheRoot: Path) {
    var current = start?.toAbsolutePath()?.normalize()
    // Walks upward, removing each directory until one is not removed (for example, because it is
    // not empty), the walk throws, or the root is reached. The root itself is never deleted.
    while (current != null && current != cacheRoot && current.startsWith(cacheRoot)) {
        val deleted = runCatching { Files.deleteIfExists(current) }.getOrDefault(false)
        if (!deleted) break
        current = current.parent
    }
}
