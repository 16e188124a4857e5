/*
 * Lets a native call run on an operation whose paths need the ASCII workaround. create copies an
 * affected source into a fresh temporary directory and points an affected output there, exposing
 * the result as nativeOperation. After the native code has run on nativeOperation, resolve moves
 * any redirected output to the requested location. close then deletes the temporary directory.
 * resolve must run before close, because closing first deletes the redirected output before it can
 * be moved.
 */
package com.ixlatia.txgj.image.nativebridge

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

// Maps source and output paths the native code cannot handle to files in a temporary directory.
internal class NativePathBinding private constructor(
    private val originalOperation: NativeImageOperation,
    val nativeOperation: NativeImageOperation,
    private val tempDirectory: Path?,
) {
    /**
     * Failed results are returned unchanged. A successful result always leaves with the requested
     * output path. When the output was redirected, the file is moved there, missing parent folders
     * are created and an existing file is replaced. A failed move turns the result into a failure
     * whose message falls back to the exception class name when the error has no message.
     */
    fun resolve(result: NativeImageResult): NativeImageResult {
        if (!result.success) {
            return result
        }
        val sameOutputPath = nativeOperation.outputFile == originalOperation.outputFile
        if (sameOutputPath) {
            return result.copy(outputFile = originalOperation.outputFile)
        }
        return try {
            originalOperation.outputFile.parent?.let { Files.createDirectories(it) }
            Files.move(
                nativeOperation.outputFile,
                originalOperation.outputFile,
                StandardCopyOption.REPLACE_EXISTING,
            )
            result.copy(outputFile = originalOperation.outputFile)
        } catch (error: Exception) {
            result.copy(
                success = false,
                outputFile = null,
                errorMessage = "native output move failed: ${error.message ?: error::class.simpleName}",
            )
        }
    }

    /**
     * A null directory means nothing was redirected. Deletion errors are suppressed, so close
     * never throws from cleanup.
     */
    fun close() {
        tempDirectory?.let { path ->
            runCatching { path.deleteRecursivelyIfExists() }
        }
    }

    companion object {
        /**
         * index only names the temporary files. For example, index 3 gives source-3 and output-3
         * with the extension from safeExtension, which is passed "img" or "jpg". Only the paths
         * that need the workaround themselves are redirected; the others are kept as given.
         */
        fun create(operation: NativeImageOperation, index: Int): NativePathBinding {
            if (!operation.needsAsciiPathWorkaround()) {
                return NativePathBinding(operation, operation, null)
            }

            // Created before the try so that the catch can remove it when copying fails. The error
            // is then rethrown.
            val tempDirectory = Files.createTempDirectory("txgj-image-native-")
            return try {
                val nativeSourceFile = if (operation.sourceFile.needsAsciiPathWorkaround()) {
                    tempDirectory.resolve(
                        "source-$index.${operation.sourceFile.safeExtension("img")}",
                    ).also { target ->
                        Files.copy(
                            operation.sourceFile,
                            target,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    }
                } else {
                    operation.sourceFile
                }
                // The redirected output file is not created here. The native code writes it inside
                // the temporary directory, and resolve moves it out.
                val nativeOutputFile = if (operation.outputFile.needsAsciiPathWorkaround()) {
                    tempDirectory.resolve(
                        "output-$index.${operation.outputFile.safeExtension("jpg")}",
                    )
                } else {
                    operation.outputFile
                }

                NativePathBinding(
                    originalOperation = operation,
                    nativeOperation = operation.copy(
                        sourceFile = nativeSourceFile,
                        outputFile = nativeOutputFile,
                    ),
                    tempDirectory = tempDirectory,
                )
            } catch (error: Throwable) {
                runCatching { tempDirectory.deleteRecursivelyIfExists() }
                throw error
            }
        }
    }
}
