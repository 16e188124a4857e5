/*
 * Copies a processed output file to the reserved path, replacing any existing file, and returns
 * that path. The blocking copy runs on the caller's dispatcher.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessedFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal suspend fun copyProcessedOutput(
    processed: ImageWorkbenchProcessedFile,
    reserved: Path,
): Path = Files.copy(processed.outputFile.toPath(), reserved, StandardCopyOption.REPLACE_EXISTING)
