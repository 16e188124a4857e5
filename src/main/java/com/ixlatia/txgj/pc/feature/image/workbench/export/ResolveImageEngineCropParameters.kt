/*
 * Asks the crop session for the image-engine crop parameters of a source file, passing the
 * request's frame spec for that same file. The call runs on the IO dispatcher, and a null result
 * is passed through unchanged.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadExplicitCropParameters(
    request: ImageWorkbenchProcessRequest,
    source: File,
): Map<String, String>? = withContext(Dispatchers.IO) {
    request.cropSession.imageEngineCropParameters(source, request.cropFrameSpecFor(source))
}
