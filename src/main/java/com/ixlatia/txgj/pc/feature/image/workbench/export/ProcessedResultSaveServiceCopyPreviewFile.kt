/*
 * Copies a preview file to the target path, overwriting any file there, and returns the target
 * path.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal suspend fun copyPreviewOutput(
    previewPath: Path,
    previewOutput: Path,
): Path = Files.copy(previewPath, previewOutput, StandardCopyOption.REPLACE_EXISTING)
