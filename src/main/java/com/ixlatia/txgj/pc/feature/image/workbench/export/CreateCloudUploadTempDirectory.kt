/*
 * Creates a new, uniquely named temporary directory inside the request's output directory, with a
 * name starting ".txgj-cloud-upload-".
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import java.nio.file.Files
import java.nio.file.Path

internal fun createCloudUploadTempDirectory(request: ImageWorkbenchProcessRequest): Path =
    Files.createTempDirectory(
        request.outputDirectory.toPath(),
        ".txgj-cloud-upload-"
    )
