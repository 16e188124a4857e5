/*
 * Wraps a native image library file loaded through JNA. It turns each NativeImageOperation into
 * native structures via NativePathBinding, calls the single or batch entry point, and maps the
 * native results back. The library is loaded lazily on first use, while isAvailable only checks
 * that the file exists. Bindings are always closed in finally blocks. The companion builds bridges
 * from an environment-configured path or from discovered candidates, and keeps only those whose
 * version symbol loads and returns text.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.ixlatia.txgj.image.TxgjImageLogger
import java.nio.file.Files
import java.nio.file.Path

class NativeImageLibraryBridge(libraryFile: Path) : NativeImageBridge {
    /**
     * The path is normalized once, so the description, the existence checks and the load all refer
     * to the same file.
     */
    private val resolvedLibraryFile = libraryFile.toAbsolutePath().normalize()

    override val description: String =
        "txgj-image-native library (${resolvedLibraryFile.toAbsolutePath()})"

    /**
     * The first access registers the parent directory as a search path for the library name, then
     * loads by absolute path. If loading throws, the lazy value stays uninitialized and the load
     * is retried on the next access.
     */
    private val library: TxgjImageNativeLibrary by lazy {
        resolvedLibraryFile.parent?.let { directory ->
            NativeLibrary.addSearchPath("txgj-image-native", directory.toAbsolutePath().toString())
        }
        Native.load(
            resolvedLibraryFile.toAbsolutePath().toString(),
            TxgjImageNativeLibrary::class.java,
            mapOf(Library.OPTION_STRING_ENCODING to NativeStringEncoding),
        )
    }

    /**
     * This checks only that the file exists. Whether it actually loads is verified by
     * probeLoadability.
     */
    override fun isAvailable(): Boolean = Files.isRegularFile(resolvedLibraryFile)

    override fun process(operation: NativeImageOperation): NativeImageResult {
        ensureLibraryAvailable()
        val nativeOperation = TxgjImageOperation()
        val nativeResult = TxgjImageResult()
        // A single operation always uses binding index 0.
        val context = NativePathBinding.create(operation, 0)
        try {
            nativeOperation.readFrom(context.nativeOperation)
            val code = library.txgj_image_native_process(nativeOperation, nativeResult)
            // read() copies the native memory the call filled into the Java fields. Without it the
            // result fields would be stale.
            nativeResult.read()
            // The output path is kept only when the call returned ErrorNone and the result's
            // success flag is set. Otherwise it is null and the message carries the code.
            val resolved = nativeResult.toBridgeResult(
                nativeResult.successfulOutput(code, context.nativeOperation.outputFile),
                "native process failed: ${code}",
            )
            return context.resolve(resolved)
        } finally {
            context.close()
        }
    }

    override fun processBatch(
        operations: List<NativeImageOperation>,
        concurrency: Int,
    ): List<NativeImageResult> {
        ensureLibraryAvailable()
        // An empty batch returns after the availability check, without touching the native
        // library.
        if (operations.isEmpty()) {
            return emptyList()
        }

        // Filled inside the try so bindings created before a failure are still closed.
        val contexts = ArrayList<NativePathBinding>(operations.size)
        try {
            operations.mapIndexedTo(contexts) { index, operation ->
                NativePathBinding.create(operation, index)
            }
            // The operations and results are two contiguous native arrays, so the native side can
            // walk them from the first element's pointer plus the count.
            val nativeOperations = TxgjImageOperation.array(operations.size)
            val nativeResults = TxgjImageResult.array(operations.size)
            contexts.forEachIndexed { index, context ->
                nativeOperations[index].readFrom(context.nativeOperation)
                // write() pushes each prepared operation, and each still-empty result, into native
                // memory before the call.
                nativeOperations[index].write()
                nativeResults[index].write()
            }

            // Passing element 0 hands over the start of each contiguous block. The call returns
            // one code for the whole batch.
            val code = library.txgj_image_native_process_batch(
                nativeOperations[0],
                operations.size,
                concurrency,
                nativeResults[0],
                null,
                null,
            )
            // A nonzero batch code makes every item's output null. For example, code 3 gives each
            // result the message "native batch failed: 3", even where the native success flag is
            // set.
            return nativeResults.mapIndexed { index, nativeResult ->
                nativeResult.read()
                contexts[index].resolve(
                    nativeResult.toBridgeResult(
                        nativeResult.successfulOutput(code, contexts[index].nativeOperation.outputFile),
                        "native batch failed: ${code}",
                    ),
                )
            }
        } finally {
            // This closes every binding created so far, including when creation stopped partway
            // through the list.
            contexts.forEach(NativePathBinding::close)
        }
    }

    private fun TxgjImageResult.successfulOutput(
        code: Int,
        outputFile: Path,
    ): Path? = outputFile.takeIf { code == ErrorNone && success != 0 }

    private fun ensureLibraryAvailable() {
        if (!isAvailable()) {
            throw NativeImageUnavailableException(
                "native 动态库不存在: ${resolvedLibraryFile.toAbsolutePath()}"
            )
        }
    }

    /**
     * Accessing library forces the lazy load, then the version symbol is called. A missing file, a
     * load error or a blank version all throw here.
     */
    private fun probeLoadability() {
        ensureLibraryAvailable()
        val version = library.txgj_image_native_version()
        check(!version.isNullOrBlank()) {
            "native 动态库版本符号返回空值: ${resolvedLibraryFile.toAbsolutePath()}"
        }
    }

    companion object {
        /**
         * Returns null when the environment variable gives no path or the probe rejects that path.
         */
        fun fromEnvironment(): NativeImageLibraryBridge? =
            NativeImageRuntimeDiscovery.configuredPath(NativeImageRuntimeDiscovery.LibraryEnvironmentVariable)?.let(::createProbed)

        /**
         * Candidates are normalized and deduplicated by path string, and missing files are
         * dropped. The first one that passes the probe is returned.
         */
        fun discover(): NativeImageLibraryBridge? =
            NativeImageRuntimeDiscovery.libraryCandidates()
                .map { it.toAbsolutePath().normalize() }
                .distinctBy { it.toAbsolutePath().toString() }
                .filter(Files::isRegularFile)
                .mapNotNull(::createProbed)
                .firstOrNull()

        internal fun createProbed(path: Path): NativeImageLibraryBridge? {
            val bridge = NativeImageLibraryBridge(path)
            // runCatching also catches JNA load errors, which are Errors rather than Exceptions.
            // Each rejection is logged and becomes null.
            return runCatching { bridge.probeLoadability() }
                .onFailure { error ->
                    TxgjImageLogger.warn {
                        "native library candidate rejected: ${path.toAbsolutePath().normalize()} (${error.message ?: error::class.simpleName})"
                    }
                }
                .map { bridge }
                .getOrNull()
        }
    }
}
