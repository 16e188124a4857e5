/*
 * Estimates the byte size of a compressed image by running the engine's compression feature into a
 * temporary directory and measuring the output after the workbench DPI metadata step. Results are
 * cached by path, modification time, length and parameters in a least-recently-used map of at most
 * 16 entries. A mutex serialises every estimate, so the cache and engine serve one caller at a
 * time.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageEngine
import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.image.ImageRequest
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.io.File
import java.nio.file.Files
import java.util.LinkedHashMap
import kotlin.io.path.extension
import kotlin.io.path.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ImageCompressionSizeEstimator(
    private val imageEngine: ImageEngine,
) {
    /**
     * Modification time and length make an edited file miss the cache rather than return an old
     * size.
     */
    private data class CompressionSizeKey(
        val path: String,
        val modifiedAt: Long,
        val sourceBytes: Long,
        val parameters: Map<String, String>,
    )

    private val mutex = Mutex()
    // Access-ordered so the first key is the least recently used entry.
    private val sizes = LinkedHashMap<CompressionSizeKey, Long>(16, 0.75f, true)

    suspend fun estimate(source: File, parameters: Map<String, String>): Long? {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                currentCoroutineContext().ensureActive()
                // A missing path or a directory yields null and leaves the cache untouched.
                if (!source.isFile) return@withLock null
                // toMap copies the parameters, so a later change to the caller's map cannot alter
                // a stored key.
                val key = CompressionSizeKey(source.absolutePath, source.lastModified(), source.length(), parameters.toMap())
                sizes[key]?.let { return@withLock it }
                val directory = Files.createTempDirectory("txgj-compression-estimate-")
                try {
                    val result = imageEngine.processBatch(
                        ImageRequest(ImageFeatureOperation.Compression.featureId, listOf(source.toPath()), directory, key.parameters),
                    ).singleOrNull() ?: return@withLock null
                    // Checked between steps so that cancellation stops work before reading and
                    // caching the output.
                    currentCoroutineContext().ensureActive()
                    val output = result.outputFile?.takeIf { result.success } ?: return@withLock null
                    val bytes = output.readBytes().withWorkbenchDpiMetadata(output.extension, source, parameters["dpi"]?.toIntOrNull())
                    currentCoroutineContext().ensureActive()
                    // The source changed while compressing, so the measured size is stale.
                    if (source.lastModified() != key.modifiedAt || source.length() != key.sourceBytes) return@withLock null
                    val size = bytes.size.toLong()
                    sizes[key] = size
                    // Inserting a 17th entry evicts the first key in access order, the least
                    // recently read or written.
                    if (sizes.size > 16) sizes.remove(sizes.keys.first())
                    size
                } finally {
                    // NonCancellable lets the deletion finish even after cancellation.
                    withContext(NonCancellable + Dispatchers.IO) {
                        DesktopFileManager.deleteTreeIfExists(directory)
                    }
                }
            }
        }
    }
}
