/*
 * Runs image batch requests through a native bridge when the feature maps to one of the native
 * candidate operations, and otherwise hands the whole request to a fallback ImageEngine. On the
 * native path each source file gets a NativeImageOperation from the naming policy, and the bridge
 * runs them as one batch. Any file whose build, batch call or per-item result fails has its native
 * output deleted and is redone alone by the fallback. Results keep the order of the request's
 * source files, and each route logs a success and engine summary.
 */
package com.ixlatia.txgj.image

import com.ixlatia.txgj.image.nativebridge.NativeImageBridge
import com.ixlatia.txgj.image.nativebridge.NativeImageBridgeFactory
import com.ixlatia.txgj.image.nativebridge.NativeImageOperation
import com.ixlatia.txgj.image.nativebridge.NativeImageResult
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.extension

/**
 * A null nativeBridge, or one reporting itself unavailable, sends native candidates to the
 * fallback with a warning instead of failing the batch.
 */
class NativeImageEngine(
    private val nativeBridge: NativeImageBridge?,
    private val fallback: ImageEngine,
    outputNamingPolicy: ImageOutputNamingPolicy
) : ImageEngine {
    /**
     * Discovers the bridge through the factory and builds a KotlinImageEngine fallback, so both
     * engines get the same naming policy.
     */
    constructor(outputNamingPolicy: ImageOutputNamingPolicy) : this(
        nativeBridge = NativeImageBridgeFactory.discover(),
        fallback = KotlinImageEngine(outputNamingPolicy = outputNamingPolicy),
        outputNamingPolicy = outputNamingPolicy
    )

    private val nativeOperationFactory = NativeImageOperationFactory(outputNamingPolicy)

    override suspend fun processBatch(
        request: ImageRequest,
        onResult: suspend (ImageResult) -> Unit
    ): List<ImageResult> {
        val bridge = nativeBridge
        val operation = ImageFeatureOperation.fromFeatureId(request.featureId)
        // All four checks must pass to go native; for example ChangeDpi where every source is png
        // goes to the fallback, as does Compression at full ratio and quality.
        if (operation != null &&
            operation in NativeCandidateOperations &&
            !shouldUseLosslessDpiMetadataWriter(request, operation) &&
            !shouldPreserveOriginalCompression(request, operation)
        ) {
            if (bridge == null || !bridge.isAvailable()) {
                val reason = if (bridge == null) "has no native bridge" else "native bridge unavailable (${bridge.description})"
                TxgjImageLogger.warn {
                    "feature=${request.featureId} sourceCount=${request.sourceFiles.size} $reason; using Kotlin fallback"
                }
                return processFallbackBatch(request, onResult)
            }

            // The output directory is created before any native operation runs; on the fallback
            // routes this method leaves directory creation to the fallback.
            request.outputDirectory.createDirectories()
            val nativeResults =
                processNativeBatchOrFallback(
                    request = request,
                    operation = operation,
                    bridge = bridge
                )
            logBatchSummary("native-first", request, nativeResults)
            // onResult is called only once the whole native batch and its per-file fallbacks are
            // resolved, in source order.
            nativeResults.forEach { onResult(it) }
            return nativeResults
        }

        TxgjImageLogger.info {
            "feature=${request.featureId} sourceCount=${request.sourceFiles.size} is not native candidate; using Kotlin fallback"
        }
        return processFallbackBatch(request, onResult)
    }

    private suspend fun processFallbackBatch(
        request: ImageRequest,
        onResult: suspend (ImageResult) -> Unit
    ): List<ImageResult> =
        fallback
            .processBatch(request, onResult)
            .also {
                logBatchSummary("kotlin-fallback", request, it)
            }

    // Runs native candidates through the bridge; any file that cannot be built or fails natively is redone by the fallback engine.
    private suspend fun processNativeBatchOrFallback(
        request: ImageRequest,
        operation: ImageFeatureOperation,
        bridge: NativeImageBridge
    ): List<ImageResult> {
        // A missing key gives 0 and a negative value is clamped, so -3 is passed to the bridge as
        // 0.
        val concurrency = request.parameters.intValue("concurrency", 0).coerceAtLeast(0)
        // One slot per source position, filled by either a native or a fallback result; the final
        // requireNoNulls checks that every slot was filled.
        val resolvedResults = MutableList<ImageResult?>(request.sourceFiles.size) { null }
        val indexedOperations = buildList {
            request.sourceFiles.forEachIndexed { index, source ->
                try {
                    add(
                        IndexedNativeOperation(
                            index = index,
                            source = source,
                            operation = nativeOperationFactory.create(
                                request = request,
                                source = source,
                                operation = operation
                            )
                        )
                    )
                } catch (error: Exception) {
                    error.rethrowIfCancellation()
                    TxgjImageLogger.warn {
                        "native operation build failed feature=${request.featureId} source=${source.fileName}; using Kotlin fallback. reason=${error.message ?: error::class.simpleName}"
                    }
                    // A file whose operation cannot be built is resolved right away and is left
                    // out of indexedOperations, so the native list can skip positions.
                    resolvedResults[index] = fallbackSingle(request, source)
                }
            }
        }

        // If every build failed, every slot already holds a fallback result and the bridge is
        // never called.
        if (indexedOperations.isEmpty()) {
            return resolvedResults.requireNoNulls()
        }

        TxgjImageLogger.info {
            "native batch start feature=${request.featureId} sourceCount=${request.sourceFiles.size} nativeCount=${indexedOperations.size} concurrency=$concurrency bridge=${bridge.description}"
        }
        val nativeResults = try {
            bridge.processBatch(
                operations = indexedOperations.map { it.operation },
                concurrency = concurrency
            )
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            TxgjImageLogger.warn {
                "native batch failed feature=${request.featureId}; using Kotlin fallback for native candidates. reason=${error.message ?: error::class.simpleName}"
            }
            null
        }

        // Native results are paired with operations by position, so a thrown batch or a count
        // mismatch cannot be mapped; for example 5 operations with 4 results sends all 5 to
        // cleanup and fallback.
        if (nativeResults == null || nativeResults.size != indexedOperations.size) {
            if (nativeResults != null) {
                TxgjImageLogger.warn {
                    "native batch result size mismatch feature=${request.featureId} expected=${indexedOperations.size} actual=${nativeResults.size}; using Kotlin fallback for native candidates"
                }
            }
            indexedOperations.forEach { indexed ->
                cleanupNativeOutput(indexed.operation)
                resolvedResults[indexed.index] = fallbackSingle(request, indexed.source)
            }
            return resolvedResults.requireNoNulls()
        }

        // nativeIndex reads the bridge results while indexed.index writes the slot; with sources
        // A, B, C and B's build failed, nativeResults[1] lands in slot 2 for C.
        indexedOperations.forEachIndexed { nativeIndex, indexed ->
            val nativeResult = nativeResults[nativeIndex].toImageResult(indexed.source)
            if (!nativeResult.success) {
                TxgjImageLogger.warn {
                    "native item failed feature=${request.featureId} source=${indexed.source.fileName}; using Kotlin fallback. reason=${nativeResult.errorMessage ?: "unknown"}"
                }
                cleanupNativeOutput(indexed.operation)
                resolvedResults[indexed.index] = fallbackSingle(request, indexed.source)
            } else {
                resolvedResults[indexed.index] = nativeResult
            }
        }
        return resolvedResults.requireNoNulls()
    }

    /**
     * Reruns the request with only this source; single() throws unless the fallback returns
     * exactly one result.
     */
    private suspend fun fallbackSingle(
        request: ImageRequest,
        source: Path
    ): ImageResult =
        fallback.processBatch(
            request.copy(sourceFiles = listOf(source))
        ).single()

    /**
     * Deletion errors are swallowed so a failed cleanup never stops the fallback retry.
     */
    private fun cleanupNativeOutput(operation: NativeImageOperation) {
        runCatching {
            java.nio.file.Files.deleteIfExists(operation.outputFile)
        }
    }

    /**
     * True only for ChangeDpi when every source has a jpg, jpeg or png extension in any letter
     * case; one other extension in the batch makes it false, and an empty source list makes it
     * true.
     */
    private fun shouldUseLosslessDpiMetadataWriter(
        request: ImageRequest,
        operation: ImageFeatureOperation
    ): Boolean =
        operation == ImageFeatureOperation.ChangeDpi &&
            request.sourceFiles.all {
                it.extension.lowercase() in LosslessDpiMetadataExtensions
            }

    // Full size ratio and full quality mean the original file is kept as is, so the native path is skipped.
    private fun shouldPreserveOriginalCompression(
        request: ImageRequest,
        operation: ImageFeatureOperation
    ): Boolean =
        operation == ImageFeatureOperation.Compression &&
            request.parameters.sizeRatioValue() >= 0.999 &&
            request.parameters.qualityValue(0.75) >= 0.999

    /**
     * Success needs the bridge's own flag plus a non-null output path that exists on disk, so a
     * reported success with no file counts as a failure and triggers the fallback.
     */
    private fun NativeImageResult.toImageResult(source: Path): ImageResult {
        val output = outputFile
        return ImageResult(
            sourceFile = source,
            outputFile = output,
            success = success && output != null && java.nio.file.Files.exists(output),
            elapsedMillis = elapsedMillis,
            errorMessage = errorMessage,
            engine = ImageEngineKind.Native
        )
    }

    /**
     * failed is derived as total minus successes, while native and fallback counts come from each
     * result's engine tag.
     */
    private fun logBatchSummary(
        route: String,
        request: ImageRequest,
        results: List<ImageResult>
    ) {
        val success = results.count { it.success }
        val failed = results.size - success
        val nativeCount = results.count { it.engine == ImageEngineKind.Native }
        val fallbackCount = results.count { it.engine == ImageEngineKind.KotlinFallback }
        TxgjImageLogger.info {
            "batch finished route=$route feature=${request.featureId} sourceCount=${request.sourceFiles.size} success=$success failed=$failed native=$nativeCount fallback=$fallbackCount"
        }
    }

    /**
     * Carries the source's position in the request so native results can be written back to the
     * right slot.
     */
    private data class IndexedNativeOperation(
        val index: Int,
        val source: Path,
        val operation: NativeImageOperation
    )

    private companion object {
        /**
         * Features outside this set never reach the bridge, even when it is available.
         */
        val NativeCandidateOperations =
            setOf(
                ImageFeatureOperation.ChangeSize,
                ImageFeatureOperation.ModifyResolution,
                ImageFeatureOperation.ModifyPixel,
                ImageFeatureOperation.ChangeDpi,
                ImageFeatureOperation.ImageCrop,
                ImageFeatureOperation.FormatConvert,
                ImageFeatureOperation.Compression
            )
        /**
         * Matched against the lowercased file extension.
         */
        val LosslessDpiMetadataExtensions =
            setOf("jpg", "jpeg", "png")
    }
}
