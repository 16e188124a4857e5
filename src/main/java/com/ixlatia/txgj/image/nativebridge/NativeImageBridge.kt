/*
 * Contract for a native image backend: availability check, description, and per-operation
 * processing.
 */
package com.ixlatia.txgj.image.nativebridge

interface NativeImageBridge {
    fun isAvailable(): Boolean
    val description: String

    fun process(operation: NativeImageOperation): NativeImageResult

    /**
     * By default calls process once per operation, keeping results in input order.
     */
    fun processBatch(
        operations: List<NativeImageOperation>,
        concurrency: Int = 0,
    ): List<NativeImageResult> = operations.map(::process)
}
