package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.image.ImageEngine
import com.ixlatia.txgj.image.ImageRequest
import com.ixlatia.txgj.image.ImageResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeferredImageEngine(
    factory: () -> ImageEngine
) : ImageEngine {
    /**
     * lazy(factory) uses the default synchronized mode, so concurrent first batches build the
     * engine only once.
     */
    private val engine by lazy(factory)

    override suspend fun processBatch(
        request: ImageRequest,
        onResult: suspend (ImageResult) -> Unit
    ): List<ImageResult> {
        // The engine is created lazily on the IO dispatcher; the batch itself runs in the caller's context.
        val initialized = withContext(Dispatchers.IO) { engine }
        return initialized.processBatch(request, onResult)
    }
}
