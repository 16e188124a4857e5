/*
 * Caches cloud processing results on disk, keyed by record and result URL, and hands back a local
 * file. Downloads and deletes for one record are serialized through a shared array of mutexes.
 * getOrDownload first looks for a finished file in the URL's directory. If none is found, it fills
 * a ".download" temporary file, either by copying the record's local processed image or by
 * downloading. It then moves that file to its final name, so only complete files are ever visible
 * as cache hits.
 */
package com.ixlatia.txgj.pc.feature.support

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.feature.image.workbench.export.outputNameTag
import com.ixlatia.txgj.pc.feature.image.workbench.export.workbenchOutputFileName
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

// 云端结果统一缓存：结果图片完整写入本地后才进入缓存目录。
public object CloudResultCache {
    /**
     * Records are spread over 64 mutexes by hash, so unrelated records can share a lock, but one
     * record always maps to the same lock.
     */
    private val locks = Array(64) { Mutex() }
    private val logger = LoggerFactory.getLogger(CloudResultCache::class.java)

    // 按记录清理云端结果缓存目录。
    public suspend fun delete(record: ProcessingRecord) {
        // Uses the same lock as getOrDownload, so a directory cannot be removed while a result is
        // being moved into it.
        acquire(record).withLock {
            withContext(Dispatchers.IO) { directory(record).toFile().deleteRecursively() }
        }
    }

    public suspend fun getOrDownload(
        record: ProcessingRecord,
        resultUrl: String,
        fileTransferGateway: FileTransferGateway,
        ensureSessionCurrent: suspend () -> Unit,
    ): AppResult<File> = acquire(record).withLock {
        // Each session check can abort between steps; cancellation passes through the catch below,
        // and any other exception becomes the generic error result.
        ensureSessionCurrent()
        // 待写入文件放在结果目录内并带 .download 后缀，findCachedFile 会跳过它，下载中途不会被当作缓存命中。
        var temporary: Path? = null
        try {
            // Each distinct URL gets its own subdirectory, so a changed result URL for the same
            // record misses the cache, and older subdirectories remain until delete.
            val targetDirectory = resultDirectory(record, resultUrl)
            val cached = withContext(Dispatchers.IO) { findCachedFile(targetDirectory) }
            ensureSessionCurrent()
            if (cached != null) {
                return@withLock AppResult.Success(cached)
            }

            // The temporary file is created in the target directory, so the later move stays
            // within one directory.
            val pending = withContext(Dispatchers.IO) {
                Files.createDirectories(targetDirectory)
                Files.createTempFile(targetDirectory, "result-", ".download").also { temporary = it }
            }
            ensureSessionCurrent()
            // The local processed file is reused only if it decodes to positive dimensions; it is
            // copied rather than moved, so the record's own file stays in place.
            val localResultExists = withContext(Dispatchers.IO) {
                val localResult = record.processedFilePath
                localResult != null && isReadableImage(localResult) && run {
                    Files.copy(localResult, pending, StandardCopyOption.REPLACE_EXISTING)
                    true
                }
            }
            ensureSessionCurrent()
            val downloadResult = if (localResultExists) {
                AppResult.Success(pending.toFile())
            } else {
                fileTransferGateway.downloadFile(resultUrl, pending.toFile())
            }
            when (downloadResult) {
                is AppResult.Error -> {
                    ensureSessionCurrent()
                    return@withLock AppResult.Error(
                        code = downloadResult.code,
                        message = downloadResult.message.ifBlank { "结果图片下载失败，请重试" },
                    )
                }

                is AppResult.Success -> {
                    ensureSessionCurrent()
                    val moved = withContext(Dispatchers.IO) {
                        // REPLACE_EXISTING lets a file with the same derived name be overwritten.
                        val output = targetDirectory.resolve(record.resultFileName(resultUrl))
                        Files.move(pending, output, StandardCopyOption.REPLACE_EXISTING)
                        output.toFile()
                    }
                    ensureSessionCurrent()
                    return@withLock AppResult.Success(moved)
                }
            }
        } catch (error: Exception) {
            // 协程取消原样继续传播，不记为缓存失败。
            rethrowIfCancellation(error)
            logger.warn("云端结果缓存失败，记录 {}", record.id, error)
            AppResult.Error(-1, "结果图片缓存失败，请重试")
        } finally {
            // After a successful move the temporary path no longer exists, so this is a no-op;
            // NonCancellable keeps cleanup running during cancellation.
            withContext(Dispatchers.IO + NonCancellable) { temporary?.let {
                runCatching { Files.deleteIfExists(it) }
            } }
        }
    }

    private fun acquire(record: ProcessingRecord): Mutex {
        // floorMod keeps the index in 0..63 even for negative sums; for example, a bucket of -5
        // gives index 59.
        val bucket = 31 * record.ownerUserId.hashCode() + record.id.hashCode()
        return locks[Math.floorMod(bucket, locks.size)]
    }

    public fun directory(record: ProcessingRecord): Path {
        return DesktopAppPaths.workbenchResultsDirectory(record.ownerUserId)
            .resolve("cloud-results")
            .resolve(record.id.toString())
    }

    private fun resultDirectory(record: ProcessingRecord, resultUrl: String): Path {
        // The hex digest is always 64 lowercase characters; trimming means URLs that differ only
        // in surrounding whitespace share one directory.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(resultUrl.trim().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return directory(record).resolve(digest)
    }

    internal fun findCachedFile(directory: Path): File? {
        if (!Files.isDirectory(directory)) return null
        // Returns whichever qualifying file Files.list yields first; empty files and partial
        // downloads are never returned.
        return Files.list(directory).use { files ->
            files.filter { file ->
                !file.fileName.toString().endsWith(".download") &&
                    Files.isRegularFile(file) &&
                    Files.size(file) > 0L
            }.findFirst().orElse(null)?.toFile()
        }
    }

    /**
     * Any exception while checking or decoding counts as unreadable.
     */
    internal fun isReadableImage(path: Path): Boolean = runCatching {
        if (Files.isRegularFile(path) && Files.size(path) > 0L) {
            val size = path.toFile().readImagePixelSize()
            size.width > 0 && size.height > 0
        } else {
            false
        }
    }.getOrDefault(false)

    internal fun ProcessingRecord.resultFileName(resultUrl: String): String {
        val extension = resultUrl.imageExtensionFromUrl()
        // Without an original path, a placeholder name built from the URL's extension is used, and
        // "cloud" replaces the tag when the feature is unknown.
        val original = originalFilePath?.toFile() ?: File("image.$extension")
        val tag = AppFeature.findByCode(featureId)?.outputNameTag() ?: "cloud"
        return original.workbenchOutputFileName(extension, tag, "", "", 0)
    }

}
