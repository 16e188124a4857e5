/*
 * Batch-processes an ImageRequest into ImageResult values, with an optional per-result suspend
 * callback.
 */
package com.ixlatia.txgj.image

interface ImageEngine {
    suspend fun processBatch(
        request: ImageRequest,
        onResult: suspend (ImageResult) -> Unit = {},
    ): List<ImageResult>
}
