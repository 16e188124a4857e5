/*
 * Wraps the engine's batch call in session checks before and after it, and returns the engine's
 * result list once both checks return.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageRequest
import com.ixlatia.txgj.image.ImageResult

internal suspend fun runImageEngineBatch(
    ensureSessionCurrent: suspend () -> Unit,
    processor: LocalImageEngineOutputProcessor,
    request: ImageRequest
): List<ImageResult> {
    ensureSessionCurrent()
    return processor.imageEngine.processBatch(request).also { ensureSessionCurrent() }
}
