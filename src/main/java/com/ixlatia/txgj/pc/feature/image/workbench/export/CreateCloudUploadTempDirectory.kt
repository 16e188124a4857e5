package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * Creates the upload directory inside the output directory.
 */
private class CreateCloudUploadTempDirectory(
    private val request: ImageWorkbenchProcessRequest,
    private val createdTempDirectory: Ref.ObjectRef<Path?>
) {
    operator fun invoke(): Path {
        val tempDirectory = Files.createTempDirectory(
            request.outputDirectory.toPath(),
            ".txgj-cloud-upload-"
        )
        // Stored in the shared ref so the caller also holds the path.
        createdTempDirectory.element = tempDirectory
        return tempDirectory
    }
}
