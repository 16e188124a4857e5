/*
 * Fetches the crop outline for one source file from the request's crop session. The lookup runs on
 * the IO dispatcher, so callers on the UI thread do not block while it works.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.CropOutlineOption
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCropOutline(
    request: ImageWorkbenchProcessRequest,
    source: File,
): CropOutlineOption = withContext(Dispatchers.IO) {
    request.cropSession.outlineFor(source)
}
